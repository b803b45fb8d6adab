/*
 * Checks that X509CertificateCache reports a certificate as present right after add, and as absent
 * once the timeout set below has passed. The certificate is a self-signed one made with Bouncy
 * Castle.
 */
package ru.daltevan.crypto.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.Test;

public class X509CertificateCacheTest {

    static {
        // Set in a static initializer, so the 200 timeout is in place before the test builds its
        // cache.
        System.setProperty("ru.daltevan.crypto.provider.X509CertificateCache.timeout", "200");
    }

    @Test
    public void aCertificateIsFoundUntilItsTimeoutPasses() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
        X500Principal name = new X500Principal("CN=CA");
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(name);
        gen.setSubjectDN(name);
        gen.setNotBefore(new Date());
        // Valid for another minute, so expiry of the certificate itself cannot explain its absence
        // later.
        gen.setNotAfter(new Date(System.currentTimeMillis() + 60000));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA256WithRSA");
        X509Certificate cert = gen.generate(keys.getPrivate());

        X509CertificateCache cache = new X509CertificateCache();
        cache.add(cert);
        assertTrue(cache.contains(cert));
        // Sleeps 300 ms, past the 200 set above, so the entry must have timed out.
        Thread.sleep(300);
        assertFalse(cache.contains(cert));
    }
}
