package ru.daltevan.crypto.provider;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.HashMap;
import java.util.Map;

import ru.daltevan.asn1.gost.ECGOST3410NamedParameters;
import ru.daltevan.crypto.provider.interfaces.ECGOST3410PublicKey;
import ru.daltevan.sccsp_obfuscated.Gost3411Digest;

/**
 * A signing-only Signature engine. Data is hashed in Java, and the finished hash is signed through
 * MSCAPIWrapper with the key's provider handle. Verification is refused, and each subclass fixes
 * the starting digest.
 */
public abstract class MSCAPISignature extends SignatureSpi {

    /**
     * Maps the digest names passed to MessageDigest.getInstance to the CALG identifiers handed to
     * signHash. Every name used by a subclass or by engineInitSign must be a key here, or the
     * lookup in engineSign yields null and unboxing throws.
     */
    private static final Map<String, Integer> algorithmIds = new HashMap<String, Integer>();

    public static final int CALG_CP_R3411      = 0x0000801e;
    public static final int CALG_R3411         = 0x00008033;
    public static final int CALG_R3411_12_256  = 0x00008021;
    public static final int CALG_R3411_12_512  = 0x00008022;
    public static final int CALG_SHA1          = 0x00008004;
    public static final int CALG_SHA_256       = 0x0000800c;
    public static final int CALG_SHA_384       = 0x0000800d;
    public static final int CALG_SHA_512       = 0x0000800e;

    static {
        algorithmIds.put("GOST3411", CALG_R3411);
        algorithmIds.put("GOST3411-CP", CALG_CP_R3411);
        algorithmIds.put("GOSTR3411-2012-256", CALG_R3411_12_256);
        algorithmIds.put("GOSTR3411-2012-512", CALG_R3411_12_512);
        algorithmIds.put("SHA1", CALG_SHA1);
        algorithmIds.put("SHA-256", CALG_SHA_256);
        algorithmIds.put("SHA-384", CALG_SHA_384);
        algorithmIds.put("SHA-512", CALG_SHA_512);
    }

    /**
     * Ключ для подписи.
     */

    private MSCAPIPrivateKey privateKey = null;

    /**
     * Дайджест.
     */

    private MessageDigest digest;

    /**
     * Название алгоритма дайджеста.
     */

    private String algorithmName;

    /**
     * Флаг "грязного" дайджеста.
     */

    private boolean digestDirty;

    /**
     * Переворачивает порядок байтов.
     */

    private byte[] reverseBytes(byte[] bytes) {

        // Null and empty arrays come back as given. Otherwise a new array is returned and the
        // input is left intact, e.g. {1, 2, 3} becomes {3, 2, 1}.
        if (bytes == null || bytes.length == 0)
            return bytes;

        byte[] reversed = new byte[bytes.length];

        for (int i = 0; i < bytes.length; i++) // reverse it
            reversed[i] = bytes[bytes.length - i - 1];

        return reversed;

    }

    /**
     * Создаёт подпись с заданным алгоритмом дайджеста.
     */

    MSCAPISignature(String digestAlgorithm) {

        setDigestAlgorithm(digestAlgorithm);

    }

    /**
     * Устанавливает алгоритм дайджеста.
     *
     * @param digestAlgorithm название алгоритма диджеста.
     */

    private void setDigestAlgorithm(String digestAlgorithm) {

        // Replacing the digest drops any data already fed, which is why the dirty flag starts
        // clear.
        try {

            digest = MessageDigest.getInstance(digestAlgorithm);

        } catch (NoSuchAlgorithmException ex) {

            throw new ProviderException(ex);
        }

        algorithmName = digestAlgorithm;

        digestDirty = false;

    }

    /**
     * Закончить хэширование и вернуть хэш подписи.
     *
     * @return данные для создания подписи.
     * @throws SignatureException
     */

    protected byte[] finishDigest() throws SignatureException {

        // MessageDigest.digest() resets the digest itself, so no further reset is due.
        digestDirty = false;

        return digest.digest();

    }

    /**
     * Сбросить хэш подписи, если он изменялся.
     */

    protected void resetDigest() {

        // Resetting only after updates skips needless work when the digest is already fresh.
        if (digestDirty) {
            digest.reset();
            digestDirty = false;
        }

    }

    @Override
    @SuppressWarnings("deprecation")
    protected Object engineGetParameter(String param) throws InvalidParameterException {

        throw new InvalidParameterException("Parameter not supported");

    }

    /**
     * Возвращает подпись хэша обновленных данных на закрытом ключе
     * в обратном порядке байтов.
     *
     * @return подпись.
     * @throws SignatureException
     */

    @Override
    protected byte[] engineSign() throws SignatureException {

        byte[] data = finishDigest(); // завершение хэширования
        
        // The CALG id comes from the current digest name, which engineInitSign may have switched.
        data = MSCAPIWrapper.signHash(data, data.length, algorithmIds.get(algorithmName), privateKey.getHCryptProvider(), privateKey.getKeySpec());

        return reverseBytes(data);

    }

    /**
     * Проверка подписи не поддерживается.
     *
     * @param signature данные подписи.
     * @throws SignatureException
     */

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {

        // This throws an unchecked exception, not SignatureException.
        throw new UnsupportedOperationException("Not supported.");

    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {

        throw new UnsupportedOperationException("Method not supported.");

    }

    /**
     * Инициализирует подпись закрытым ключом.
     *
     * @param privateKey секретный ключ.
     * @throws InvalidKeyException ключ не принадлежит этому провайдеру.
     */

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {

        if (!(privateKey instanceof MSCAPIPrivateKey))
            throw new InvalidKeyException("Key type not supported");

        // When the digest reports the same name as Gost3411Digest or is the CryptoPro variant, the
        // exact GOST 34.11-94 variant is chosen from the public key's curve. CryptoPro parameters
        // select "GOST3411-CP", and any other parameters select "GOST3411". Public keys of other
        // types are rejected.
        if (digest.getAlgorithm().equals(new Gost3411Digest().getAlgorithmName()) || "GOST3411-CP".equals(algorithmName)) {

            Key publicKey = ((MSCAPIPrivateKey) privateKey).getPublicKey();

            if (!(publicKey instanceof JDKECGOST3410PublicKey))
                throw new InvalidKeyException("unknown or unsupported algorithm: " + publicKey.getAlgorithm());

            setDigestAlgorithm(ECGOST3410NamedParameters.isCryptoPro(((ECGOST3410PublicKey) publicKey).getParameters().getECDomainParameters()) ? "GOST3411-CP" : "GOST3411");

        }

        // The key is stored only after every check has passed, so a rejected key leaves the
        // previous one in place.
        this.privateKey = (MSCAPIPrivateKey) privateKey;

        // Discards data fed during an earlier session that was never signed.
        resetDigest();

    }

    @Override
    @SuppressWarnings("deprecation")
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {

        throw new InvalidParameterException("Parameter not supported");

    }

    /**
     * Обновляет хэш подписи байтом.
     *
     * @param byt байт для обновления хэша.
     * @throws SignatureException
     */

    @Override
    protected void engineUpdate(byte byt) throws SignatureException {

        digest.update(byt);

        digestDirty = true;

    }

    /**
     * Добавляет содержимое буфера байтов в хэш подписи.
     *
     * @param src буфер с байтами для обновления.
     */

    @Override
    protected void engineUpdate(ByteBuffer src) {

        digest.update(src);

        digestDirty = true;

    }

    /**
     * Добавить комплект байтов в хэш подписи.
     *
     * @param b   байты для обновления.
     * @param off начало байтов в комплекте.
     * @param len длина комплекта байтов.
     * @throws SignatureException
     */

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {

        digest.update(b, off, len);

        digestDirty = true;

    }

    public static final class GOST3411 extends MSCAPISignature {

        public GOST3411() {

            // Starts with the CryptoPro variant; engineInitSign may switch it to "GOST3411".
            super("GOST3411-CP");

        }

    }

    public static final class GOSTR3411_2012_256 extends MSCAPISignature {

        public GOSTR3411_2012_256() {

            super("GOSTR3411-2012-256");

        }

    }

    public static final class GOSTR3411_2012_512 extends MSCAPISignature {

        public GOSTR3411_2012_512() {

            super("GOSTR3411-2012-512");

        }

    }

    public static final class SHA1 extends MSCAPISignature {

        public SHA1() {

            super("SHA1");

        }

    }

    public static final class SHA256 extends MSCAPISignature {

        public SHA256() {

            super("SHA-256");

        }

    }

    public static final class SHA384 extends MSCAPISignature {

        public SHA384() {

            super("SHA-384");

        }

    }

    public static final class SHA512 extends MSCAPISignature {

        public SHA512() {

            super("SHA-512");

        }

    }

}
