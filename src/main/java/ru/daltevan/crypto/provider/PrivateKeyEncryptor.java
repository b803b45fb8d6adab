/*
 * Turns a PrivateKeyInfo into an EncryptedPrivateKeyInfo using PBES2. A random salt and the
 * caller's iteration count feed PBKDF2, the derived key drives a cipher looked up by OID in the SC
 * provider, and the KDF and cipher parameters are recorded in the output. The three entry points
 * differ only in cipher OID, key algorithm name and random source.
 */
package ru.daltevan.crypto.provider;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.asn1.gost.CryptoProObjectIdentifiers;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import ru.daltevan.asn1.pkcs.PBKDF2Params;
import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.params.KeyParameter;

/**
 * Password encryption of private keys: PBES2 (RFC 8018), the key derived by PKCS5Scheme2PBEKey,
 * the cipher taken from the "SC" provider.
 */
class PrivateKeyEncryptor
{
    /** id-HMACGostR3411-94 (RFC 4357), the PRF PKCS5Scheme2PBEKey uses for GOST 28147-89. */
    private static final ASN1ObjectIdentifier hmacGost3411_94 = new ASN1ObjectIdentifier("1.2.643.2.2.10");

    /** GOST 28147-89 CFB under the library's own arc. */
    static EncryptedPrivateKeyInfo encrypt(PrivateKeyInfo info, char[] password, int saltLength, int iterationCount)
    {
        // Each call creates its own SecureRandom, used for both the salt and the cipher
        // initialisation.
        return encrypt(info, password, saltLength, iterationCount, DalteVanObjectIdentifiers.gost28147_gfb, "GOST28147", new SecureRandom());
    }

    /** GOST 28147-89 CFB with the CryptoPro OID. */
    static EncryptedPrivateKeyInfo encryptGost28147Cfb(PrivateKeyInfo info, char[] password, int saltLength, int iterationCount)
    {
        return encrypt(info, password, saltLength, iterationCount, CryptoProObjectIdentifiers.gost28147_cfb, "GOST28147", new SecureRandom());
    }

    /** Kuznyechik CTR-ACPKM; a null random is replaced by a new SecureRandom. */
    static EncryptedPrivateKeyInfo encryptKuznyechik(PrivateKeyInfo info, char[] password, int saltLength, int iterationCount, SecureRandom random)
    {
        return encrypt(info, password, saltLength, iterationCount, TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm, "Kuznyechik",
                random != null ? random : new SecureRandom());
    }

    /**
     * The key for a PBE key with a PBEParameterSpec: PBKDF2 as PKCS5Scheme2PBEKey derives it for
     * the target algorithm, over the spec's salt and iteration count.
     */
    static CipherParameters makePBEParameters(PBEKey key, AlgorithmParameterSpec spec, String targetAlgorithm)
    {
        PBEParameterSpec pbeSpec = (PBEParameterSpec)spec;
        // The cast fails with ClassCastException for any other spec type. The result is a 256-bit
        // (32-byte) key whose PRF depends on whether targetAlgorithm is one of the CTR-ACPKM OIDs.
        return new KeyParameter(new PKCS5Scheme2PBEKey(key.getPassword(), pbeSpec.getSalt(), pbeSpec.getIterationCount()).getEncoded(targetAlgorithm));
    }

    private static EncryptedPrivateKeyInfo encrypt(PrivateKeyInfo info, char[] password, int saltLength, int iterationCount,
            ASN1ObjectIdentifier cipherOid, String keyAlgorithm, SecureRandom random)
    {
        try
        {
            // The salt is saltLength random bytes, so 8 gives an 8-byte salt; the same random then
            // initialises the cipher.
            byte[] salt = new byte[saltLength];
            random.nextBytes(salt);
            // The OID string selects the PBKDF2 PRF inside PKCS5Scheme2PBEKey, so it must be the
            // same OID that names the cipher and decides the PRF recorded below.
            byte[] key = new PKCS5Scheme2PBEKey(password, salt, iterationCount).getEncoded(cipherOid.getId());
            Cipher cipher = Cipher.getInstance(cipherOid.getId(), "SC");
            // No IV is passed, so the cipher makes its own parameters from random; they are read
            // back through getParameters when the scheme identifier is built.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, keyAlgorithm), random);
            byte[] encrypted = cipher.doFinal(info.getDEREncoded());

            // This must name the PRF the derivation actually used: GOST R 34.11-2012-512 for
            // Kuznyechik CTR-ACPKM, and GOST R 34.11-94 for both GOST 28147 OIDs.
            AlgorithmIdentifier prf = new AlgorithmIdentifier(cipherOid.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm)
                    ? TC26ObjectIdentifiers.tc26_hmac_gost3411_2012_512 : hmacGost3411_94);
            AlgorithmIdentifier kdf = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBKDF2, new PBKDF2Params(salt, iterationCount, prf));
            AlgorithmIdentifier scheme = new AlgorithmIdentifier(cipherOid, ASN1Object.fromByteArray(cipher.getParameters().getEncoded()));
            // The PBES2 parameters are the sequence keyDerivationFunc followed by
            // encryptionScheme, in that order.
            return new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2,
                    new DERSequence(new ASN1Encodable[] { kdf, scheme })), encrypted);
        }
        catch (Exception e)
        {
            // Any failure, such as a missing SC provider or cipher, surfaces as this unchecked
            // exception with the cause kept.
            throw new IllegalStateException("error encrypting private key: " + e.getMessage(), e);
        }
    }
}
