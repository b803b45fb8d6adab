/*
 * Checks that X509CRLCache reports a stored CRL as present at once and as absent once the
 * configured timeout has passed. The test builds a self-signed CRL with Bouncy Castle and then
 * sleeps past that timeout.
 */
package ru.daltevan.crypto.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509CRL;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.Test;

public class X509CRLCacheTest {

    static {
        // Set in a static initializer, so the short timeout is in place before any cache is built.
        System.setProperty("ru.daltevan.crypto.provider.X509CRLCache.timeout", "200");
    }

    @Test
    public void aCrlIsFoundUntilItsTimeoutPasses() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509V2CRLGenerator gen = new X509V2CRLGenerator();
        gen.setIssuerDN(new X500Principal("CN=CA"));
        gen.setThisUpdate(new Date());
        // The next update lies a minute ahead, so the CRL itself stays current and only the cache
        // timeout can make it vanish.
        gen.setNextUpdate(new Date(System.currentTimeMillis() + 60000));
        gen.setSignatureAlgorithm("SHA256WithRSA");
        X509CRL crl = gen.generate(keys.getPrivate());

        X509CRLCache cache = new X509CRLCache();
        cache.store(crl, keys.getPublic());
        assertTrue(cache.containsCrl(crl));
        Thread.sleep(300);
        assertFalse(cache.containsCrl(crl));
    }
}
