/*
 * Registers this library's signature, key pair generation, key factory, key store, key agreement
 * and GOST 28147 cipher implementations with the Java Cryptography Architecture under the provider
 * name "SCMSCAPI". The name, version and description are read once from a resource bundle during
 * class initialisation. The constructor then fills the provider's property table with
 * "Type.Algorithm" entries that name implementation classes, plus "Alg.Alias" entries that map
 * other names and OIDs onto those canonical names. The framework loads the named classes by
 * reflection when an application requests an algorithm, so a mistyped class name only shows up at
 * lookup time.
 */
package ru.daltevan.crypto.provider;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.util.ResourceBundle;

import ru.daltevan.asn1.gost.CryptoProObjectIdentifiers;

public class MSCAPIProvider extends Provider {

    /**
     * The bundle is loaded during static initialisation; if it or any key read below is missing, a
     * MissingResourceException aborts class initialisation and the provider cannot be constructed.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("ru.daltevan.crypto.provider.version");

    public static final String providerName = resourceBundle.getString("product.vendor") + " CSP Provider";

    /**
     * Boolean.parseBoolean treats any text other than "true" (ignoring case) as false, so anything
     * else marks a non-trial build.
     */
    private static final boolean trialBuild = Boolean.parseBoolean(resourceBundle.getString("product.trial"));

    public static final double providerVersion;

    public static final String providerDescription;

    static {
        // Only the first two dot-separated components become the numeric version, so "3.1.7" gives
        // 3.1; a value with no dot throws ArrayIndexOutOfBoundsException during class
        // initialisation.
        String value = resourceBundle.getString("product.version");
        String[] version = value.split("\\.");
        providerVersion = new Double(version[0] + "." + version[1]);
        // The description keeps the full version string, for example "<vendor> CSP Provider
        // 3.1.7-trial" for a trial build.
        providerDescription = providerName + " " + value + (trialBuild ? "-trial" : "");
    }

    public MSCAPIProvider() {
        super("SCMSCAPI", providerVersion, providerDescription);

        // The put calls run inside doPrivileged so that, under a security manager, the provider's
        // own permissions govern changes to the property table rather than the caller's.
        AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {

                /*
                 * Подпись.
                 */

                put("KeyPairGenerator.MSCAPI", "ru.daltevan.crypto.provider.MSCAPIKeyPairGenerator");

                // ГОСТ Р 34.11-94

                put("Signature.GOST3411withECGOST3410", "ru.daltevan.crypto.provider.MSCAPISignature$GOST3411");

                put("Alg.Alias.Signature.GOST3411-CPwithECGOST3410", "GOST3411withECGOST3410");

                // ГОСТ Р 34.11-2012

                put("Signature.GOSTR3411-2012-256withGOSTR3410-2012-256", "ru.daltevan.crypto.provider.MSCAPISignature$GOSTR3411_2012_256");

                put("Signature.GOSTR3411-2012-512withGOSTR3410-2012-512", "ru.daltevan.crypto.provider.MSCAPISignature$GOSTR3411_2012_512");

                // SHA-1

                put("Signature.SHA1withRSA", "ru.daltevan.crypto.provider.MSCAPISignature$SHA1");

                // SHA-256

                put("Signature.SHA256withRSA", "ru.daltevan.crypto.provider.MSCAPISignature$SHA256");

                // Both the bare OID and the "OID."-prefixed form are registered, so a lookup
                // spelled either way resolves to SHA256withRSA.
                put("Alg.Alias.Signature.1.2.840.113549.1.1.11", "SHA256withRSA");

                put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.11", "SHA256withRSA");

                // SHA-384

                put("Signature.SHA384withRSA", "ru.daltevan.crypto.provider.MSCAPISignature$SHA384");

                put("Alg.Alias.Signature.1.2.840.113549.1.1.12", "SHA384withRSA");

                put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.12", "SHA384withRSA");

                // SHA-512

                put("Signature.SHA512withRSA", "ru.daltevan.crypto.provider.MSCAPISignature$SHA512");

                put("Alg.Alias.Signature.1.2.840.113549.1.1.13", "SHA512withRSA");

                put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.13", "SHA512withRSA");

                put("KeyFactory.MSCAPI", "ru.daltevan.crypto.provider.MSCAPIKeyFactory");

                /*
                 * Хранилища.
                 */

                // Личное хранилище пользователя

                put("KeyStore.MSCAPI-CU-MY", "ru.daltevan.crypto.provider.JDKMSCAPIKeyStore$CurrentUserMyKeyStore");

                put("Alg.Alias.KeyStore.MSCAPI-CU-MY", "MSCAPI-CU-MY");

                // Главное хранилище центров сертификации пользователя

                put("KeyStore.MSCAPI-CU-ROOT", "ru.daltevan.crypto.provider.JDKMSCAPIKeyStore$CurrentUserRootKeyStore");

                put("Alg.Alias.KeyStore.MSCAPI-CU-ROOT", "MSCAPI-CU-ROOT");

                // Личное хранилище компьютера

                put("KeyStore.MSCAPI-LM-MY", "ru.daltevan.crypto.provider.JDKMSCAPIKeyStore$LocalMachineMyKeyStore");

                put("Alg.Alias.KeyStore.MSCAPI-LM-MY", "MSCAPI-LM-MY");

                // Главное хранилище центров сертификации компьютера

                put("KeyStore.MSCAPI-LM-ROOT", "ru.daltevan.crypto.provider.JDKMSCAPIKeyStore$LocalMachineRootKeyStore");

                put("Alg.Alias.KeyStore.MSCAPI-LM-ROOT", "MSCAPI-LM-ROOT");

                /*
                 * Согласование.
                 */

                put("KeyAgreement.VKOGOSTR3410-2012-256", "ru.daltevan.crypto.provider.MSCAPIKeyAgreement$VKOGOST34102012_256");

                /*
                 * Шифрование.
                 */

                // Потоковый режим шифрования CFB

                put("Cipher.GOST28147/CFB/Stream", "ru.daltevan.crypto.provider.MSCAPICipherSpi$GOST28147_CFB_ISO");

                put("Alg.Alias.Cipher.GOST28147/CFB-ISO", "GOST28147/CFB/Stream");

                // A request for plain "GOST28147" resolves to the CFB stream mode.
                put("Alg.Alias.Cipher.GOST28147", "GOST28147/CFB/Stream");

                // Потоковый режим шифрования КриптоПРО

                put("Cipher.GOST28147/CFB-CP/Stream", "ru.daltevan.crypto.provider.MSCAPICipherSpi$GOST28147_CFB_CP");

                put("Alg.Alias.Cipher.GOST28147/CFB-CP/NoPadding", "GOST28147/CFB-CP/Stream");

                // The alias key is built from the string form of the CryptoPro OID constant, so a
                // lookup by that dotted identifier reaches the CryptoPro CFB implementation.
                put("Alg.Alias.Cipher." + CryptoProObjectIdentifiers.gost28147_cfb, "GOST28147/CFB-CP/Stream");

                // Заворачивание ключей

                put("Cipher.GOST28147WRAP-CP", "ru.daltevan.crypto.provider.MSCAPIWrapCipher$GOST28147CP");

                put("Alg.Alias.Cipher." + CryptoProObjectIdentifiers.gost28147_key_wrap, "GOST28147WRAP-CP");

                // The result of doPrivileged is not used, so null is returned.
                return null;

            }

        });

    }

}
