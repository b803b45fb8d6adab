/*
 * Adapts a standard JDK KeyStore of a fixed type to the KeyStoreSpi interface so it can be offered
 * through this provider, and every engine method forwards to that one wrapped store. The nested
 * subclasses choose the store type passed to KeyStore.getInstance. engineLoad must run first,
 * because the JDK store throws KeyStoreException until it is loaded. Query methods swallow that
 * exception and answer null, false or zero. getKey and store rethrow it as
 * UnrecoverableKeyException and IOException, and the mutating methods pass it through unchanged.
 */
package ru.daltevan.crypto.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public abstract class JDKSimpleKeyStore extends KeyStoreSpi
{
    private KeyStore keyStore;

    /**
     * The type name is resolved through the providers registered with the JDK at construction
     * time.
     */
    public JDKSimpleKeyStore(String KeyStoreID)
    {
        try {
            keyStore = KeyStore.getInstance(KeyStoreID);
        } catch (KeyStoreException ex) {
        }
    }

    @Override
    public Enumeration engineAliases()
    {
        try {
            // An unloaded store answers null here instead of throwing.
            return keyStore.aliases();
        } catch (KeyStoreException ex) {
        }
        return null;
    }

    @Override
    public boolean engineContainsAlias(String alias)
    {
        try {
            return keyStore.containsAlias(alias);
        } catch (KeyStoreException ex) {
        }
        return false;
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException
    {
        keyStore.deleteEntry(alias);
    }

    @Override
    public Certificate engineGetCertificate(String alias)
    {
        try {
            return keyStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
        }
        return null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert)
    {
        try {
            return keyStore.getCertificateAlias(cert);
        } catch (KeyStoreException ex) {
        }
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias)
    {
        try {
            return keyStore.getCertificateChain(alias);
        } catch (KeyStoreException ex) {
        }
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias)
    {
        try {
            return keyStore.getCreationDate(alias);
        } catch (KeyStoreException ex) {
        }
        return null;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        try {
            return keyStore.getKey(alias, password);
        } catch (KeyStoreException ex) {
            // Only the message is carried over, not the exception as cause.
            // NoSuchAlgorithmException and UnrecoverableKeyException from the store pass through
            // unchanged.
            throw new UnrecoverableKeyException(ex.getMessage());
        }
    }

    @Override
    public boolean engineIsCertificateEntry(String alias)
    {
        try {
            return keyStore.isCertificateEntry(alias);
        } catch (KeyStoreException ex) {
        }
        return false;
    }

    @Override
    public boolean engineIsKeyEntry(String alias)
    {
        try {
            return keyStore.isKeyEntry(alias);
        } catch (KeyStoreException ex) {
        }
        return false;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        // Per the JDK KeyStore contract, a null stream initializes an empty store.
        keyStore.load(stream, password);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
    {
        keyStore.setCertificateEntry(alias, cert);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
    {
        keyStore.setKeyEntry(alias, key, password, chain);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
    {
        keyStore.setKeyEntry(alias, key, chain);
    }

    @Override
    public int engineSize()
    {
        try {
            return keyStore.size();
        } catch (KeyStoreException ex) {
        }
        return 0;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        try {
            keyStore.store(stream, password);
        } catch (KeyStoreException ex) {
            // Turns an unloaded-store KeyStoreException into an IOException that carries only the
            // message.
            throw new IOException(ex.getMessage());
        }
    }
    
    /**
     * The type names are the ones the JDK registers for its own stores.
     */
    public static class PKCS12 extends JDKSimpleKeyStore {
        public PKCS12() {
            super("PKCS12");
        }
    }
    
    public static class JCEKS extends JDKSimpleKeyStore {
        public JCEKS() {
            super("JCEKS");
        }
    }
    
    public static class JKS extends JDKSimpleKeyStore {
        public JKS() {
            super("JKS");
        }
    }
}
