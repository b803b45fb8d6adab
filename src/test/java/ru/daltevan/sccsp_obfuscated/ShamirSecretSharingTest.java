/*
 * Checks that a separate ShamirSecretSharing object recovers a 32-byte secret from nothing but two
 * points that the splitting dealer generated.
 */
package ru.daltevan.sccsp_obfuscated;

import static org.junit.Assert.assertArrayEquals;

import java.security.Security;

import org.junit.Test;

import ru.daltevan.crypto.provider.JCEAndroidProvider;

public class ShamirSecretSharingTest
{
	@Test
	public void aRecoveryObjectRecoversTheSecretFromItsPointsAlone() throws Exception
	{
		if (Security.getProvider("SC") == null)
			Security.addProvider(JCEAndroidProvider.getInstance(null));
		byte[] secret = "a 32 byte mask for the key files".getBytes();
		ShamirSecretSharing dealer = new ShamirSecretSharing();
		// Two points are later given to recovery, matching the 2 passed here.
		dealer.split(secret, 2, null);

		ShamirSecretSharing recovery = new ShamirSecretSharing();
		recovery.addPoint(dealer.generateRandomPoint());
		recovery.addPoint(dealer.generateRandomPoint());

		assertArrayEquals(secret, recovery.getSecret());
	}
}
