/*
 * Round-trips data through the CMS DigestedData and password-based EncryptedData generators and
 * parsers backed by the SC provider. The digested tests check that content comes back intact from
 * both the one-shot and the streaming generator, and that a single flipped content bit is caught.
 * The encrypted test checks that the plaintext is hidden and that only the right password restores
 * it.
 */
package ru.daltevan.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.security.Security;
import java.util.Arrays;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import ru.daltevan.crypto.provider.JCEAndroidProvider;

public class CMSDigestedAndEncryptedDataTest {

    private static final byte[] DATA = "pre-shared key container".getBytes();
    private static final String DIGEST = TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId();
    private static final String KUZNYECHIK_CTR_ACPKM =
            TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm.getId();

    @BeforeClass
    public static void addProvider() {
        // Registers the provider only if no provider named SC is installed yet, so repeated test
        // classes do not add it twice.
        if (Security.getProvider("SC") == null) {
            Security.addProvider(JCEAndroidProvider.getInstance(null));
        }
    }

    @Test
    public void digestedDataParsesBackAndChangedByteFailsTheDigestCheck() throws Exception {
        byte[] encoded = new CMSDigestedDataGenerator()
                .generate(new CMSProcessableByteArray(DATA), DIGEST).getEncoded();

        assertEquals(CMSObjectIdentifiers.digestedData.getId(),
                new CMSContentInfoParser(new java.io.ByteArrayInputStream(encoded)).getContentType());
        assertArrayEquals(DATA, new CMSDigestedData(encoded).getContent());

        byte[] changed = encoded.clone();
        // DigestedData keeps the content in the clear, so indexOf finds it. The low bit of its
        // first byte can then be flipped while the stored digest stays unchanged.
        int at = indexOf(changed, DATA);
        changed[at] ^= 1;
        try {
            // Parsing the changed encoding recomputes the digest, which must throw
            // CMSInternalException.
            new CMSDigestedData(changed).getContent();
            fail("changed content passed the digest check");
        } catch (CMSInternalException expected) {
        }
    }

    @Test
    public void streamedDigestedDataLongerThanOneSegmentParsesBack() throws Exception {
        byte[] data = new byte[2500];
        Arrays.fill(data, (byte) 'k');
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.OutputStream content = new CMSDigestedDataStreamGenerator().open(out, DIGEST);
        content.write(data);
        // Closing the content stream finishes the DigestedData in out before its bytes are parsed
        // back.
        content.close();

        assertArrayEquals(data, new CMSDigestedData(out.toByteArray()).getContent());
    }

    @Test
    public void passwordEncryptedDataDecryptsOnlyWithThatPassword() throws Exception {
        CMSEncryptedDataGenerator generator = new CMSEncryptedDataGenerator();
        generator.setContentType(CMSObjectIdentifiers.digestedData.getId());
        byte[] encoded = generator.generate(new CMSProcessableByteArray(DATA), KUZNYECHIK_CTR_ACPKM,
                "secret".toCharArray(), null).getEncoded();

        // The plaintext must not appear anywhere in the encrypted encoding.
        assertFalse(indexOf(encoded, DATA) >= 0);
        assertArrayEquals(DATA, new CMSEncryptedData(encoded).getContent("secret".toCharArray()));
        // A wrong password does not throw here; it only yields bytes other than DATA.
        assertFalse(Arrays.equals(DATA, new CMSEncryptedData(encoded).getContent("other".toCharArray())));
    }

    /**
     * Compares every window of what's length in turn and returns the first matching offset, or -1
     * when none matches. An empty what matches at 0.
     */
    private static int indexOf(byte[] where, byte[] what) {
        for (int i = 0; i + what.length <= where.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(where, i, i + what.length), what)) {
                return i;
            }
        }
        return -1;
    }
}
