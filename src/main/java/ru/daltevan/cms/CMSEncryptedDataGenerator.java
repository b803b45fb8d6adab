/*
 * Encrypts a CMSProcessable's bytes and wraps them as a CMS EncryptedData ContentInfo, using
 * either a caller-supplied secret key or a key derived from a password. Both generate methods
 * serialize the content and get AlgorithmParameters from a parameter helper that branches on the
 * key's algorithm (GOST28147, Kuznyechik or Magma). They encode those parameters into the
 * AlgorithmIdentifier and initialise the Cipher with the same object, so the identifier carries
 * what decryption needs. The contentType field, changed through setContentType, is written into
 * every EncryptedContentInfo built after the change.
 */
package ru.daltevan.cms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import ru.daltevan.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.crypto.provider.GOST28147ParameterSpec;
import ru.daltevan.crypto.provider.GOST3413ParameterSpec;
import ru.daltevan.crypto.provider.PKCS5Scheme2PBEKey;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EncryptedData;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import ru.daltevan.sccsp_obfuscated.AlgorithmPair;
import ru.daltevan.sccsp_obfuscated.PBES2ParametersReader;

/**
 * One generator can produce several EncryptedData objects; all of them carry the same content type
 * until setContentType changes it.
 */
public class CMSEncryptedDataGenerator {

    /**
     * Тип содержимого (по умолчанию -- data).
     */
    private DERObjectIdentifier contentType = CMSObjectIdentifiers.data;

    protected int    state = 0;   // initial state

    /**
     * Only the key's algorithm chooses the branch, and algOID only picks the GOST28147 S-box name.
     * An unknown algorithm, or no installed implementation, ends in NoSuchAlgorithmException,
     * which the catch below turns into a null result; generate(SecretKey) then fails on
     * i.getEncoded() and reports CMSInternalException.
     */
    private AlgorithmParameters createKeyParameters(String algOID, SecretKey key) throws NoSuchProviderException, CMSInternalException{
        try
        {
            if(key.getAlgorithm().equals("GOST28147")){

                AlgorithmParameterGenerator gen = AlgorithmParameterGenerator.getInstance("GOST28147");
                // An OID such as "1.3.6.1.4.1.5849.x" gets "E-DEFAULT"; every other OID gets
                // "E-ISO".
                String s = (algOID.startsWith("1.3.6.1.4.1.5849") ? "E-DEFAULT" : "E-ISO");
                // Eight random bytes from the same SecureRandom that later seeds the generator,
                // passed to the spec together with the S-box name.
                byte[] sBox = new byte[8];
                final SecureRandom seedRandom = new SecureRandom();
                seedRandom.nextBytes(sBox);
                GOST28147ParameterSpec spec = new GOST28147ParameterSpec(s, sBox);
                try {
                    gen.init(spec, seedRandom);
                } catch (InvalidAlgorithmParameterException e) {
                    throw new CMSInternalException("error on GOST28147 parameters initialization");
                }

                return gen.generateParameters();

            }

            if (key.getAlgorithm().equals("Kuznyechik") )
            {
                // Kuznyechik parameters are not generated; the parameters object is found in the
                // installed providers by the key's algorithm name and filled directly from a spec.
                AlgorithmParameters algParams = AlgorithmParameters.getInstance(key.getAlgorithm());

                byte[] iv = new byte[16];
                final SecureRandom random = new SecureRandom();
                random.nextBytes(iv);
                // CMSEncryptedDataParser.getContentStream builds its Kuznyechik spec with the same
                // 128 and 2097152, so changing one side alone makes decryption use different
                // parameters.
                GOST3413ParameterSpec CTR_ACPKM_Paramm = new GOST3413ParameterSpec.CTR_ACPKM(iv, 128,  2097152);
                try {
                    algParams.init(CTR_ACPKM_Paramm);
                } catch (Exception e) {
                    throw new CMSInternalException("error on GOSTR3412-2015 parameters initialization", e);
                }

                return algParams;
            }
            if (key.getAlgorithm().equals("Magma") )
            {
                AlgorithmParameters algParams = AlgorithmParameters.getInstance(key.getAlgorithm());

                // Magma uses a 12-byte IV with 64 and 65536, values repeated in the parser's Magma
                // branch.
                byte[] iv = new byte[12];
                final SecureRandom random = new SecureRandom();
                random.nextBytes(iv);
                GOST3413ParameterSpec CTR_ACPKM_Paramm = new GOST3413ParameterSpec.CTR_ACPKM(iv, 64, 65536);
                try {
                    algParams.init(CTR_ACPKM_Paramm);
                } catch (Exception e) {
                    throw new CMSInternalException("error on GOSTR3412-2015 parameters initialization", e);
                }

                return algParams;
            }

            // Thrown only to reach the catch below, so an unsupported algorithm returns null
            // instead of propagating.
            throw new NoSuchAlgorithmException("unknown or unsupported key algorithm: " + key.getAlgorithm());
        }
        catch (NoSuchAlgorithmException e){
            return null;
        }
    }

    /**
     * Reads just the first ASN.1 object from the bytes; null input gives null.
     */
    private DERObject parseObject(byte[] contents) throws IOException {
        if (contents == null)
        {
            return null;
        }
        return (new ASN1InputStream(new ByteArrayInputStream(contents))).readObject();
    }
    /**
     * With null parameters the identifier holds the OID alone and no parameters field; otherwise
     * the encoded bytes are parsed back into an ASN.1 object so they nest inside the identifier.
     */
    private AlgorithmIdentifier buildAlgorithmIdentifier(String oid,byte[] parameters) throws IOException{
        return parameters != null ? new AlgorithmIdentifier(new DERObjectIdentifier(oid), parseObject(parameters)) : new AlgorithmIdentifier(new DERObjectIdentifier(oid));
    }

    /**
     *  Создание параметров алгоритма шифрования
     */
    protected AlgorithmParameters createKeyParametersWithRandom(String algOID, String sBox, SecretKey key, String provider, SecureRandom random) throws NoSuchProviderException, CMSInternalException {

        // Unlike createKeyParameters, the S-box name and the random source come from the caller,
        // and the GOST28147 generator comes from the named provider; algOID is not consulted.
        try
        {
            if(key.getAlgorithm().equals("GOST28147")){
                // A null sBox falls back to "E-ISO".
                String s = sBox != null ? sBox : "E-ISO";
                AlgorithmParameterGenerator gen = AlgorithmParameterGenerator.getInstance("GOST28147", provider);
                if (key.getAlgorithm().equals("GOST28147"))
                {
                    byte[] iv = new byte[8];
                    // A null random is replaced by a new SecureRandom, which supplies both the IV
                    // bytes and the generator seed.
                    final SecureRandom seedRandom = (random != null) ? random : new SecureRandom();
                    seedRandom.nextBytes(iv);
                    GOST28147ParameterSpec spec = new GOST28147ParameterSpec(s, iv);
                    try {
                        gen.init(spec, seedRandom);
                    } catch (InvalidAlgorithmParameterException e) {
                        throw new CMSInternalException("error on GOST28147 parameters initialization");
                    }
                }

                return gen.generateParameters();

            }

            if (key.getAlgorithm().equals("Kuznyechik") )
            {
                // Kuznyechik and Magma parameters are looked up without the provider argument,
                // across all installed providers.
                AlgorithmParameters algParams = AlgorithmParameters.getInstance(key.getAlgorithm());

                byte[] iv = new byte[16];
                final SecureRandom rnd = (random != null) ? random : new SecureRandom();
                rnd.nextBytes(iv);
                GOST3413ParameterSpec CTR_ACPKM_Paramm = new GOST3413ParameterSpec.CTR_ACPKM(iv, 128,  2097152);
                try {
                    algParams.init(CTR_ACPKM_Paramm);
                } catch (Exception e) {
                    throw new CMSInternalException("error on GOSTR3412-2015 parameters initialization", e);
                }

                return algParams;
            }
            if (key.getAlgorithm().equals("Magma") )
            {
                AlgorithmParameters algParams = AlgorithmParameters.getInstance(key.getAlgorithm());

                byte[] iv = new byte[12];
                final SecureRandom rnd = (random != null) ? random : new SecureRandom();
                rnd.nextBytes(iv);
                GOST3413ParameterSpec CTR_ACPKM_Paramm = new GOST3413ParameterSpec.CTR_ACPKM(iv, 64, 65536);
                try {
                    algParams.init(CTR_ACPKM_Paramm);
                } catch (Exception e) {
                    throw new CMSInternalException("error on GOSTR3412-2015 parameters initialization", e);
                }

                return algParams;
            }

            throw new NoSuchAlgorithmException("unknown or unsupported key algorithm: " + key.getAlgorithm());

        }
        catch (NoSuchAlgorithmException e){
            // Same contract as createKeyParameters: an unknown key algorithm returns null.
            return null;
        }
    }


    /**
     *  Создание параметров алгоритма шифрования с переданным iv
     */
    protected AlgorithmParameters createKeyParametersWithIv(String algOID, String sBox, SecretKey key, String provider, SecureRandom random, byte[] iv) throws NoSuchProviderException, CMSInternalException {

        // The iv array is handled per branch: Kuznyechik uses it exactly as passed, while
        // GOST28147 and Magma overwrite the caller's array in place with new random bytes.
        // Afterwards the array holds the bytes actually put into the parameters.
        try
        {
            if(key.getAlgorithm().equals("GOST28147")){
                String s = sBox != null ? sBox : "E-ISO";
                AlgorithmParameterGenerator gen = AlgorithmParameterGenerator.getInstance("GOST28147", provider);
                if (key.getAlgorithm().equals("GOST28147"))
                {

                    final SecureRandom seedRandom = (random != null) ? random : new SecureRandom();
                    seedRandom.nextBytes(iv);
                    GOST28147ParameterSpec spec = new GOST28147ParameterSpec(s, iv);
                    try {
                        gen.init(spec, seedRandom);
                    } catch (InvalidAlgorithmParameterException e) {
                        throw new CMSInternalException("error on GOST28147 parameters initialization");
                    }
                }

                return gen.generateParameters();

            }

            if (key.getAlgorithm().equals("Kuznyechik") )
            {
                AlgorithmParameters algParams = AlgorithmParameters.getInstance(key.getAlgorithm());

                final SecureRandom rnd = (random != null) ? random : new SecureRandom();
                // The IV length is not checked here; the caller must supply the 16 bytes the
                // generator draws.
                GOST3413ParameterSpec CTR_ACPKM_Paramm = new GOST3413ParameterSpec.CTR_ACPKM(iv, 128,  2097152);
                try {
                    algParams.init(CTR_ACPKM_Paramm);
                } catch (Exception e) {
                    throw new CMSInternalException("error on GOSTR3412-2015 parameters initialization", e);
                }

                return algParams;
            }
            if (key.getAlgorithm().equals("Magma") )
            {
                AlgorithmParameters algParams = AlgorithmParameters.getInstance(key.getAlgorithm());

                final SecureRandom rnd = (random != null) ? random : new SecureRandom();
                // Refills the caller's iv, so any bytes it held before are replaced.
                rnd.nextBytes(iv);
                GOST3413ParameterSpec CTR_ACPKM_Paramm = new GOST3413ParameterSpec.CTR_ACPKM(iv, 64, 65536);
                try {
                    algParams.init(CTR_ACPKM_Paramm);
                } catch (Exception e) {
                    throw new CMSInternalException("error on GOSTR3412-2015 parameters initialization", e);
                }

                return algParams;
            }

            throw new NoSuchAlgorithmException("unknown or unsupported key algorithm: " + key.getAlgorithm());

        }
        catch (NoSuchAlgorithmException e){
            return null;
        }
    }
    
    /**
     * Encrypts with a ready secret key whose algorithm must match the OID. The OID itself becomes
     * the identifier's algorithm, with the generated cipher parameters attached.
     */
    public CMSEncryptedData generate(
            CMSProcessable content,
            String       encryptionOID,
            SecretKey    encryptionKey)
            throws CMSInternalException {
        // Both stay null until the try block finishes; any failure leaves through a catch, so they
        // are never used null below.
        AlgorithmIdentifier encAlgId = null;
        BERConstructedOctetString encContent = null;

        try
        {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            // The whole content is serialized into memory and then encrypted in a single doFinal
            // call.
            content.write(bOut);

            // The key's algorithm name must equal the name CipherFactory maps the OID to. A Magma
            // key passed with a Kuznyechik OID, for example, throws IllegalArgumentException here,
            // which the catch(Exception) below rewraps as CMSInternalException "error encrypting
            // data".
            if (!encryptionKey.getAlgorithm().equals(CipherFactory.INSTANCE.getKeyAlgorithmName(encryptionOID))) {
                throw new IllegalArgumentException("inappropriate secret key algorithm: " + encryptionKey.getAlgorithm());
            }

                AlgorithmParameters i = createKeyParameters(encryptionOID, encryptionKey);
                // The parameters are encoded into the identifier before the cipher uses them, so a
                // recipient reads the same IV from the identifier.
                encAlgId = buildAlgorithmIdentifier(encryptionOID, i.getEncoded());

            // The cipher is looked up by the OID string in any installed provider, whereas the
            // password variant asks for "SC".
            Cipher cipher = Cipher.getInstance(encryptionOID);

            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, i);

            byte[] encryptedData = cipher.doFinal(bOut.toByteArray());

            encContent = new BERConstructedOctetString(encryptedData);
        }
        catch (IOException e)
        {
            // IOException, from writing the content or re-parsing the parameters, is reported as
            // an encoding error; every other exception is reported as an encryption error.
            throw new CMSInternalException("exception encoding data", e);
        }
        catch (Exception e)
        {
            throw new CMSInternalException("error encrypting data", e);
        }

        // contentType is read here, so setContentType must be called before generate for the new
        // type to appear.
        EncryptedContentInfo ed = new EncryptedContentInfo(contentType, encAlgId, encContent);

        ContentInfo contentInfo = new ContentInfo(
                CMSObjectIdentifiers.encryptedData, new EncryptedData(ed));

        return new CMSEncryptedData(contentInfo);
    }

    /**
     * Derives a key from the password with PKCS5Scheme2PBEKey and encrypts with it. Kuznyechik and
     * Magma CTR-ACPKM OIDs get a PBES2 identifier carrying the salt, iteration count and PRF. Any
     * other OID is treated as GOST28147, and its identifier holds only that OID and the cipher
     * parameters, so its key comes from the zero salt and default count. A null random is replaced
     * by a new SecureRandom.
     */
    public CMSEncryptedData generate(CMSProcessable content, String encOID, char[] password, SecureRandom random) throws CMSInternalException {
        AlgorithmIdentifier encAlgId = null;
        BERConstructedOctetString encContent = null;
        // A local copy, so a null random can be replaced without reassigning the parameter.
        SecureRandom rnd = random;
        try {
            AlgorithmParameters i;
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            content.write(bOut);
            // Defaults for GOST28147: an 8-byte zero salt and 2048 iterations, which
            // CMSEncryptedData.getContent(char[]) assumes, as its identifier has no room for them.
            int     iterationCount = CMSEncryptedData.GOST28147_DEFAULT_ITER;
            byte[] salt = new byte[8];
            if (rnd == null)
            {
                rnd = new SecureRandom();
            }
            if(encOID.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm.getId()) || encOID.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_magma_ctracpkm.getId())){
                // The TC26 CTR-ACPKM ciphers use a random 32-byte salt and 2000 iterations
                // instead, both written into the PBES2 identifier below.
                salt = new byte[32];
                iterationCount = CMSEncryptedData.GOSTR3412_2015_DEFAULT_ITER;
                rnd.nextBytes(salt);
            }

            // The key bytes are derived once, before branching; each branch then turns them into a
            // SecretKey through that algorithm's SecretKeyFactory from provider SC.
            byte[] encoded = new PKCS5Scheme2PBEKey(password, salt, iterationCount).getEncoded(encOID);
            SecretKey key;
            // The cipher is chosen by the full OID from provider SC, independent of the branch
            // below.
            Cipher cipher = Cipher.getInstance(encOID, "SC");
            if(encOID.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm.getId())){
                // A 16-byte IV drawn from rnd, which createKeyParametersWithIv puts into the
                // Kuznyechik parameters unchanged.
                byte[] iv = new byte[16];
                rnd.nextBytes(iv);

                SecretKeyFactory gcf = SecretKeyFactory.getInstance("Kuznyechik", "SC");
                SecretKeySpec spec = new SecretKeySpec(encoded, "Kuznyechik");
                key = gcf.generateSecret(spec);
                i = createKeyParametersWithIv("Kuznyechik", null, key, "SC", rnd, iv);
                // PBKDF2 with an HMAC GOST R 34.11-2012 512 PRF; its parameters record the salt
                // and iteration count so the decrypting side can derive the same key.
                AlgorithmIdentifier  pbkdf2Alg =
                        new AlgorithmIdentifier(TC26ObjectIdentifiers.tc26_hmac_gost3411_2012_512);
                PBKDF2Params pbkdf2AlgParams = new PBKDF2Params(salt, iterationCount, pbkdf2Alg);
                KeyDerivationFunc keyDerivationFunc = new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, pbkdf2AlgParams);
                // The cipher parameters are DER-encoded and read back as an ASN.1 object to pair
                // with the cipher OID. PBES2 then combines the key derivation function with that
                // pair, so the outer identifier's OID is id_PBES2 rather than encOID.
                ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(i.getEncoded()));
                AlgorithmPair i2 = new AlgorithmPair(TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm, ais.readObject());
                PBES2ParametersReader pbes2Params = new PBES2ParametersReader(keyDerivationFunc, i2);
                encAlgId = buildAlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2.getId(), pbes2Params.getDEREncoded());
            }
            else if(encOID.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_magma_ctracpkm.getId())){
                // These 12 bytes are overwritten by createKeyParametersWithIv, which refills the
                // array from rnd before building the Magma parameters.
                byte[] iv = new byte[12];
                rnd.nextBytes(iv);

                SecretKeyFactory gcf = SecretKeyFactory.getInstance("Magma", "SC");
                SecretKeySpec spec = new SecretKeySpec(encoded, "Magma");
                key = gcf.generateSecret(spec);
                i = createKeyParametersWithIv("Magma", null, key, "SC", rnd, iv);
                AlgorithmIdentifier  pbkdf2Alg =
                        new AlgorithmIdentifier(TC26ObjectIdentifiers.tc26_hmac_gost3411_2012_512);
                PBKDF2Params pbkdf2AlgParams = new PBKDF2Params(salt, iterationCount, pbkdf2Alg);
                KeyDerivationFunc keyDerivationFunc = new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, pbkdf2AlgParams);

                ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(i.getEncoded()));
                AlgorithmPair i2 = new AlgorithmPair(TC26ObjectIdentifiers.tc26_gostr3412_2015_magma_ctracpkm, ais.readObject());

                PBES2ParametersReader pbes2Params = new PBES2ParametersReader(keyDerivationFunc, i2);
                encAlgId = buildAlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2.getId(), pbes2Params.getDEREncoded());
            }
            else{

                // Any OID not matched above lands here and is treated as GOST28147.
                SecretKeyFactory gcf = SecretKeyFactory.getInstance("GOST28147", "SC");
                SecretKeySpec spec = new SecretKeySpec(encoded, "GOST28147");
                key = gcf.generateSecret(spec);
                // A null random makes the helper create its own SecureRandom instead of using rnd;
                // the S-box name is chosen by OID prefix, as in createKeyParameters.
                i = createKeyParametersWithRandom("GOST28147", encOID.startsWith("1.3.6.1.4.1.5849") ? "E-DEFAULT" : "E-ISO", key, "SC", null);
                // The identifier uses encOID with the cipher parameters only, so no salt or count
                // travels with it.
                encAlgId = buildAlgorithmIdentifier(encOID, i.getEncoded());

            }

            // All three branches assign key and i, so both are set here.
            cipher.init(Cipher.ENCRYPT_MODE, key, i);

            byte[] encryptedData = cipher.doFinal(bOut.toByteArray());

            encContent = new BERConstructedOctetString(encryptedData);
        }
        catch (IOException e)
        {
            throw new CMSInternalException("exception encoding data", e);
        }
        catch (Exception e)
        {
            throw new CMSInternalException("error encrypting data", e);
        }

        // Assembled the same way as in the key-based generate, using the current contentType.
        EncryptedContentInfo ed = new EncryptedContentInfo(contentType, encAlgId, encContent);

        ContentInfo contentInfo = new ContentInfo(
                CMSObjectIdentifiers.encryptedData, new EncryptedData(ed));

        return new CMSEncryptedData(contentInfo);
    }


    /**
     * устанавливает тип содержимого
     */
    public void setContentType(String typeId){
        // Affects only EncryptedData built by later generate calls.
        this.contentType = new DERObjectIdentifier(typeId);
    }


    /**
     * Возвращает тип содержимого.
     */
    public DERObjectIdentifier getContentType(){
        return this.contentType;
    }
}
