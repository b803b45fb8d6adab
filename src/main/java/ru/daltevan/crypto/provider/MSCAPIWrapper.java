/*
 * Exposes native calls from the scmscapi library, whose names and constants follow the Windows
 * CryptoAPI, and builds Java keys from them. The native methods pass raw handles as long values. A
 * static initializer tries once to load the library, and the constructor refuses to run if that
 * failed. Each helper opens the store, certificate, context or key handles it needs, uses them,
 * and closes every non-zero handle in a finally block in reverse order. Public keys are exported
 * as X.509 bytes and parsed by JDKKeyFactory, and private keys are wrapped in MSCAPIPrivateKey
 * with a context handle and key spec.
 */
package ru.daltevan.crypto.provider;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.X509EncodedKeySpec;

public class MSCAPIWrapper {

    /**
     * Key-spec values, passed as keySpec or dwKeySpec, that select which key pair of a container
     * is used.
     */
    public static final int AT_KEYEXCHANGE = 1;
    public static final int AT_SIGNATURE = 2;

    public static final int KP_IV     = 1;
    public static final int KP_ALGID = 7;
    public static final int KP_NOTAFTER    = 109;
    public static final int KP_CIPHEROID = 104;


    /**
     * Store-location bits for certOpenStore; getPrivateKeyByCertificate tests the LOCAL_MACHINE
     * bit to pick a machine keyset.
     */
    public static final int CERT_SYSTEM_STORE_CURRENT_USER = 0x10000;
    public static final int CERT_SYSTEM_STORE_LOCAL_MACHINE = 0x20000;


    /**
     * Acquire flags; the constructor keeps only MACHINE_KEYSET, NEWKEYSET and SILENT, so
     * VERIFYCONTEXT passed there is dropped.
     */
    public static final int CRYPT_VERIFYCONTEXT = 0xF0000000;
    public static final int CRYPT_NEWKEYSET = 8;
    public static final int CRYPT_MACHINE_KEYSET = 32;
    public static final int CRYPT_SILENT = 64;


    /**
     * Handles come back as long values, and the helpers in this class treat 0 as no handle when
     * cleaning up.
     */
    public native static long       certOpenStore(int location, String storeName) throws CertStoreException;
    public native static long       certFindCertificateInStore(long store, byte[] encodedCert, int encodedCertLen) throws CertStoreException;
    public native static byte[]     certGetCertificateEncoded(long certCtx) throws CertStoreException;
    public native static long       certEnumCertificatesInStore(long store, long ctx);
    public native static long       certEnumAllCertificatesInStore(long store, long ctx);
    public native static String     certGetCertificateProvName(long certCtx) throws CertStoreException;
    public native static int        certGetCertificateProvType(long certCtx) throws CertStoreException;
    public native static String     certGetCertificateContainer(long certCtx) throws CertStoreException;
    public native static int        certGetCertificateKeySpec(long certCtx) throws CertStoreException;
    public native static long[]     certGetCertificateChain(long certCtx);
    public native static void       certCloseStore(long store);
    public native static void       certFreeCertificateContext(long certCtx);
    public native static int        certVerifyTimeValidity(long certCtx);

    public native static long       cryptAcquireContext(String container, String provName, int provType, int flags) throws KeyException;
    public native static boolean    cryptReleaseContext(long provider);
    public native static long       cryptGenKey(long provider, int parameter, int flags) throws KeyException;
    public native static long       cryptGenDiffieHellmanKey(long provider, long key, byte[] keyData) throws KeyException;
    public native static boolean    cryptContextAddRef(long provider) throws KeyException;

    public native static int        cryptGetProvCount();
    public native static String     cryptGetProvName(int num) throws Exception;
    public native static int        cryptGetProvHashCount(long provider);
    public native static String     cryptGetProvHashName(long provider, int num) throws Exception;
    public native static int        cryptGetProvHashAlgId(long provider, int num) throws Exception;
    public native static int        cryptGetProvType(int num) throws Exception;
    public native static String     cryptGetProvContainerName(long provider) throws KeyException;
    public native static int        cryptGetProvKeySpec(long provider) throws KeyException;

    public native static int        cryptGetProvKeyParam(long provider, int param, int dwFlags) throws KeyException;
    public native static byte[]     getX509PublicKey(long provider, int keySpec) throws KeyException;

    public native static long       cryptGetUserKey(long hProv, int dwKeySpec) throws KeyException;
    public native static boolean    cryptDestroyKey(long hKey);
    public native static byte[]     cryptGetKeyParam(long key, int dwParam, int keySpec) throws KeyException;
    public native static boolean    cryptSetKeyParam(long key, int dwParam, byte[] pbData, int dwFlags)throws KeyException;
    public native static long       cryptImportWrappedKey(long hProv, long hPubKey, byte[] wrappedKey) throws KeyException;

    public native static byte[]     signHash(byte[] data, int size, int type, long hKey, int dwKeySpec) throws SignatureException;

    public native static boolean    cryptEncrypt(long key, long hashKey, boolean isFinal, int flags, byte[] buff, int[] len, int buffLen) throws Exception;
    public native static boolean    cryptDecrypt(long key, long hashKey, boolean isFinal, int flags, byte[] buff, int[] len) throws Exception;

    /**
     * Throws UnsatisfiedLinkError when the static initializer could not load the library, so no
     * instance exists without the natives; it never returns false.
     */
    private boolean ensureNativeLoaded() {
        boolean result = nativeLibraryLoaded;
        if (!result) {
            throw new UnsatisfiedLinkError("scmscapi: native library not found");
        }
        return result;
    }

    /**
     * Set to true only by the static initializer, and only after loadLibrary returns normally.
     */
    static private boolean nativeLibraryLoaded = false;

    static {
        // Loading runs inside doPrivileged so a restricted caller's permissions do not block it; a
        // link failure is printed to stderr instead of thrown, so class initialization still
        // succeeds and the error surfaces later from ensureNativeLoaded.
        try {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    System.loadLibrary("scmscapi");
                    return null;
                }
            });
            nativeLibraryLoaded = true;
        }
        catch (UnsatisfiedLinkError e) {
            System.err.println(e);
        }
    }


    /**
     * Settings reused by every cryptAcquireContext call in the instance methods.
     */
    private final String containerName;
    private final String providerName;
    private final int providerType;
    private final int flags;

    public MSCAPIWrapper(String containerName, String providerName, int providerType, int flags) {
        ensureNativeLoaded();
        this.containerName = containerName;
        this.providerName = providerName;
        this.providerType = providerType;
        // Masking keeps only three bits, e.g. CRYPT_SILENT | CRYPT_VERIFYCONTEXT (0xF0000040) is
        // stored as 0x40.
        this.flags = flags & (CRYPT_MACHINE_KEYSET | CRYPT_NEWKEYSET | CRYPT_SILENT);
    }

    /**
     * Finds the certificate in the named system store by its encoded bytes, reads the container,
     * provider name, type and key spec linked to it, and acquires a context for that container. It
     * returns null when no matching certificate is found. A location with bit 0x20000 set adds
     * CRYPT_MACHINE_KEYSET (32) to the acquire flags; otherwise 0 is passed.
     */
    public static PrivateKey getPrivateKeyByCertificate(int storeLocation, String storeName, Certificate certificate) throws KeyException, CertStoreException, CertificateException {
        long storeHandle = 0;
        long certHandle = 0;
        long hProv = 0;
        try {
            storeHandle = certOpenStore(storeLocation, storeName);
            byte[] certEncoded = certificate.getEncoded();
            certHandle = certFindCertificateInStore(storeHandle, certEncoded, certEncoded.length);
            if (certHandle != 0) {
                String container = certGetCertificateContainer(certHandle);
                String provName = certGetCertificateProvName(certHandle);
                int provType = certGetCertificateProvType(certHandle);
                int machine = ((storeLocation & CERT_SYSTEM_STORE_LOCAL_MACHINE) != 0) ? CRYPT_MACHINE_KEYSET : 0;
                hProv = cryptAcquireContext(container, provName, provType, machine);
                return new MSCAPIPrivateKey(hProv, certGetCertificateKeySpec(certHandle));
            }
            return null;
        }
        finally {
            if (hProv != 0) {
                cryptReleaseContext(hProv);
            }
            if (certHandle != 0) {
                certFreeCertificateContext(certHandle);
            }
            if (storeHandle != 0) {
                certCloseStore(storeHandle);
            }
        }
    }

    /**
     * Exports the public key of the given spec from an already acquired context and parses it; any
     * parse failure is rethrown as KeyException with the cause kept.
     */
    public static PublicKey getPublicKey(long hProv, int keySpec) throws KeyException {
        byte[] encoded = getX509PublicKey(hProv, keySpec);
        X509EncodedKeySpec keySpec1 = new X509EncodedKeySpec(encoded);
        try {
            return JDKKeyFactory.readPublicKey(new ByteArrayInputStream(keySpec1.getEncoded()));
        }
        catch (Exception ex) {
            throw new KeyException(ex);
        }
    }

    /**
     * Acquires a context with the instance settings, calls cryptGenKey with keySpec and with
     * keyBits as the flags argument, then returns the exported public key paired with an
     * MSCAPIPrivateKey built on the same context handle.
     */
    public KeyPair generateKeyPair(int keySpec, int keyBits) throws KeyException {
        long hProv = 0;
        long hKey = 0;
        try {
            hProv = cryptAcquireContext(this.containerName, this.providerName, this.providerType, this.flags);
            hKey = cryptGenKey(hProv, keySpec, keyBits);
            PublicKey pub = getPublicKey(hProv, keySpec);
            return new KeyPair(pub, new MSCAPIPrivateKey(hProv, keySpec));
        }
        finally {
            if (hKey != 0) {
                cryptDestroyKey(hKey);
            }
            if (hProv != 0) {
                cryptReleaseContext(hProv);
            }
        }
    }

    /**
     * Acquires a context for the configured container and wraps its handle with keySpec; no key is
     * generated here.
     */
    public PrivateKey generatePrivateKey(int keySpec) throws KeyException {
        long hProv = 0;
        try {
            hProv = cryptAcquireContext(this.containerName, this.providerName, this.providerType, this.flags);
            return new MSCAPIPrivateKey(hProv, keySpec);
        }
        finally {
            if (hProv != 0) {
                cryptReleaseContext(hProv);
            }
        }
    }

    /**
     * Unlike the static overload, any failure, even an Error, yields null instead of an exception,
     * and the context is still released.
     */
    public PublicKey getPublicKey(int keySpec) throws KeyException {
        long hProv = 0;
        PublicKey pub = null;
        try {
            hProv = cryptAcquireContext(this.containerName, this.providerName, this.providerType, this.flags);
            pub = getPublicKey(hProv, keySpec);
        } catch (Throwable t) {
            pub = null;
        } finally {
            if (hProv != 0) {
                cryptReleaseContext(hProv);
            }
        }
        return pub;
    }
}
