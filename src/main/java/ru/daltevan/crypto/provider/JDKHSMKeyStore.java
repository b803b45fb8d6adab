/*
 * Exposes keys and certificates held in a hardware security module through the JCA KeyStore
 * interface, passing each lookup to an HSMWrapper. engineLoad must run first: it takes the module
 * URL from an HSMInputStream and the password as the PIN, and every other method reads the wrapper
 * it creates. Private keys come back as JDKHSMPrivateKey objects built by the "HSM" KeyFactory of
 * the "SC" provider. Adding entries, storing, reverse certificate lookup and encoded-key entries
 * throw UnsupportedOperationException.
 */
package ru.daltevan.crypto.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import ru.daltevan.crypto.hsm.HSMWrapper;

public class JDKHSMKeyStore extends KeyStoreSpi {

    /**
     * Null until engineLoad runs, and replaced by each later load.
     */
    private HSMWrapper hsm;

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(hsm.aliases());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        // An alias counts when it names either a key entry or a certificate entry.
        return hsm.isKeyEntry(alias) || hsm.isCertificateEntry(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        hsm.delete(alias);
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return hsm.getCertificate(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        // The chain has exactly one element, the alias's own certificate, or is null if there is none.
        Certificate cert = hsm.getCertificate(alias);
        return cert != null ? new Certificate[]{cert} : null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return hsm.getCreationDate(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // The password argument is not used; the PIN given at load time is copied into the key
        // spec along with the URL and alias. Any failure, including a missing provider or a result
        // that is not a JDKHSMPrivateKey, is rethrown as UnrecoverableKeyException carrying the
        // alias and the cause's message.
        try {
            KeyFactory kf = KeyFactory.getInstance("HSM", "SC");
            HSMKeySpec spec = new HSMKeySpec(hsm.getUrl(), alias);
            spec.setPIN(hsm.getPIN());
            return (JDKHSMPrivateKey)kf.generatePrivate(spec);            
        } catch (Exception ex) {
            throw new UnrecoverableKeyException("could not get key '"+alias+"': "+ex.getMessage());
        }
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return hsm.isCertificateEntry(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
         return hsm.isKeyEntry(alias);
    }

    @Override
    public void engineLoad(InputStream in, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // Only a non-null HSMInputStream can supply the module URL; anything else throws
        // IllegalArgumentException instead of IOException.
        if (in==null) {
            throw new IllegalArgumentException("null argument passed");
        }
        if (!(in instanceof HSMInputStream)){
            throw new IllegalArgumentException("input stream must be instance of HSMInputStream");
        }
        HSMInputStream hsmIn = (HSMInputStream) in;
        hsm = new HSMWrapper(hsmIn.getUrl());
        // The password becomes the wrapper's PIN and is passed on unchanged, null included.
        hsm.setPIN(password);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate c) throws KeyStoreException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new UnsupportedOperationException("this store does not support encoded keys");
    }

    @Override
    public int engineSize() {
        List<String> aliases = hsm.aliases();
        // A null alias list from the wrapper counts as zero entries.
        return aliases!=null ? aliases.size() : 0;
    }

    @Override
    public void engineStore(OutputStream out, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        throw new UnsupportedOperationException();
    }

}
