/*
 * Unwraps a GOST 28147 secret key through the native bridge in MSCAPIWrapper; the wrap, encrypt
 * and decrypt paths do no work here. A caller must first initialise in UNWRAP_MODE with an
 * MSCAPISecretKey, optionally with a GOST28147ParameterSpec that names an S-box set, and that init
 * stores the wrapping key, S-box OID and IV in instance fields. engineUnwrap then sets the
 * wrapping key's algorithm id and, when an S-box is known, its cipher OID. It repacks the wrapped
 * bytes with buildKeyBlob, imports the blob natively, and returns the result as a new
 * MSCAPISecretKey on the same provider handle.
 */
package ru.daltevan.crypto.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import ru.daltevan.asn1.gost.GOST28147NamedParameters;
import ru.daltevan.asn1.gost.GOST28147ParamSet;

public abstract class MSCAPIWrapCipher extends CipherSpi {

    public static final int CALG_CP_GOST_28147 = 0x0000661e;

    public static final int CALG_CP_PRO_WRAP   = 0x0000661f;

    /**
     * Both the cipher's own name and the wrappedKeyAlgorithm passed to engineUnwrap are looked up
     * in this map, so only these two names have ids.
     */
    private static final Map<String, Integer> algorithmIds = new HashMap<String, Integer>();

    static {
        algorithmIds.put("GOST28147", CALG_CP_GOST_28147);
        algorithmIds.put("GOST28147WRAP-CP", CALG_CP_PRO_WRAP);
    }

    private MSCAPISecretKey wrappingKey;

    String algorithmName;

    /**
     * Stays null until an init with a parameter spec sets it; a later init without a spec leaves
     * the earlier value in place.
     */
    private DERObjectIdentifier sbox;

    private byte[] iv;

    public MSCAPIWrapCipher(String algorithmName) {

        this.algorithmName = algorithmName;

    }

    /**
     * Переводит число в массив байтов (младший байт первым).
     *
     * @return массив байтов.
     */

    private byte[] intToBytes(int number) {

        // The result is little-endian, so 0x0000661e becomes {0x1e, 0x66, 0x00, 0x00}; the cast to
        // byte keeps only the low eight bits, so the sign-extending shift of the top byte does not
        // change the result.
        return new byte[]{(byte) (number & 0xFF), (byte) ((number & 0xFF00) >> 8), (byte) ((number & 0xFF0000) >> 16), (byte) ((number & 0xFF000000) >> 24)};

    }

    /**
     * Строит блоб для импорта симметричного ключа в CAPI-стиле.
     *
     * @param algorithmId алгоритм, для которого создается BLOB.
     * @param data        данные.
     * @param sbox        S-блоки.
     */

    private byte[] buildKeyBlob(int algorithmId, byte[] data, DERObjectIdentifier sbox) throws KeyException {

        ASN1Encodable keyParamSet = new GOST28147ParamSet(sbox);

        byte[] blob;

        try {

            blob = keyParamSet.getEncoded();

        } catch (IOException e) {

            throw new InvalidKeyException(e);
        }

        // The blob has a fixed 16-byte header, then 8 + 32 + 4 bytes taken from the wrapped data,
        // then the DER-encoded parameter set, so a 10-byte encoding gives a 70-byte blob. The
        // wrapped data must hold at least 44 bytes, because offsets 0 to 43 are read, or arraycopy
        // throws IndexOutOfBoundsException.
        byte[] b = new byte[16 + 8 + 32 + 4 + blob.length];

        b[0] = 1;
        b[1] = 32;
        b[2] = 0;
        b[3] = 0;

        // идентификатор алгоритма ключа

        byte[] magic = intToBytes(algorithmId);
        // Bytes 4 to 7 carry the algorithmId argument, which engineUnwrap looks up from
        // wrappedKeyAlgorithm.
        System.arraycopy(magic, 0, b, 4, magic.length);

        // сигнатура блоба
        b[8] = (byte) 0xFD;
        b[9] = (byte) 0x51;
        b[10] = (byte) 0x4A;
        b[11] = (byte) 0x37;

        // Bytes 12 to 15 always carry the GOST 28147 id, whatever the algorithmId argument is.
        byte[] a = intToBytes(CALG_CP_GOST_28147);
        System.arraycopy(a, 0, b, 12, a.length);

        // половина SV
        System.arraycopy(data, 0, b, 16, 8);

        // сам ключ
        System.arraycopy(data, 8, b, 24, 64 - 32);

        // половина SV
        System.arraycopy(data, 40, b, 56, 4);

        // закодированный набор параметров алгоритма шифрования
        System.arraycopy(blob, 0, b, 60, blob.length);

        return b;

    }

    protected int engineDoFinal(byte[] src, int src_offset, int src_len, byte[] dest, int dest_offset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {

        return 0;

    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {

        return null;

    }

    protected int engineGetBlockSize() {

        return 0;

    }

    protected byte[] engineGetIV() {

        return null;

    }

    protected int engineGetOutputSize(int inputLen) {

        return -1;

    }

    protected AlgorithmParameters engineGetParameters() {

        return null;

    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException {

        // Null arguments and any key type other than SECRET_KEY fail here, before any native call
        // is made.
        if (wrappedKey == null)
            throw new IllegalArgumentException("wrapped key is null");

        if (wrappedKeyAlgorithm == null)
            throw new IllegalArgumentException("wrapped key algorithm is null");

        if (wrappedKeyType != Cipher.SECRET_KEY)
            throw new IllegalArgumentException("unsupported wrappedKeyType: " + wrappedKeyType);

        try {

            // engineInit must have run first, because the wrapping key handle comes from the field
            // it sets. An unknown wrappedKeyAlgorithm makes the auto-unboxing at the blob step
            // throw NullPointerException.
            int algoId = algorithmIds.get(algorithmName);

            // 7: идентификатор алгоритма ключа
            MSCAPIWrapper.cryptSetKeyParam(wrappingKey.getHCryptKey(), MSCAPIWrapper.KP_ALGID, intToBytes(algoId), 0);

            // The cipher OID is set on the wrapping key only when an S-box was resolved at init.
            if (sbox != null) {

                byte[] oidBytes = sbox.getId().getBytes();

                // The dotted OID string is passed as a zero-terminated byte string, so "1.2.3"
                // becomes 5 characters plus a trailing 0, six bytes in all.
                byte[] oidBlob = new byte[oidBytes.length + 1];

                System.arraycopy(oidBytes, 0, oidBlob, 0, oidBytes.length);

                oidBlob[oidBytes.length] = 0;

                // 104: OID набора S-блоков
                MSCAPIWrapper.cryptSetKeyParam(wrappingKey.getHCryptKey(), MSCAPIWrapper.KP_CIPHEROID, oidBlob, 0);

            }

            // предварительное переформатирование

            byte[] keyBlob = buildKeyBlob(algorithmIds.get(wrappedKeyAlgorithm), wrappedKey, sbox);

            // импортируем «свой» секрет в КриптоПРО

            return new MSCAPISecretKey(wrappingKey.getHCryptProvider(), MSCAPIWrapper.cryptImportWrappedKey(wrappingKey.getHCryptProvider(), wrappingKey.getHCryptKey(), keyBlob));

        } catch (KeyException e) {

            // Any KeyException from the native calls or from blob building is rethrown as
            // InvalidKeyException, the exception type engineUnwrap declares.
            throw new InvalidKeyException(e);
        }

    }

    /**
     * Streaming updates are rejected because this cipher only unwraps.
     */
    protected int engineUpdate(byte[] src, int src_offset, int src_len, byte[] dest, int dest_offset) throws ShortBufferException {

        throw new RuntimeException("not supported for wrapping");

    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {

        throw new RuntimeException("not supported for wrapping");

    }

    public static class GOST28147CP extends MSCAPIWrapCipher {

        public GOST28147CP() {

            super("GOST28147WRAP-CP");

        }

    }

    /**
     * No padding or mode can be set; the algorithm name alone fixes the behaviour.
     */
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {

        throw new NoSuchPaddingException("padding " + padding + " unknown");

    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {

        throw new NoSuchAlgorithmException("can't support mode " + mode);

    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {

        try {

            // The call passes a null spec, which skips the only check that throws
            // InvalidAlgorithmParameterException, so this catch is not expected to run.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);

        } catch (InvalidAlgorithmParameterException e) {

            // в эту часть в нормальном режиме выполнения ни разу не зайти

            throw new IllegalArgumentException(e.getMessage());
        }

    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {

        // Only UNWRAP_MODE is accepted; encrypt, decrypt and wrap modes fail here with
        // IllegalArgumentException.
        if (opmode != Cipher.UNWRAP_MODE)
            throw new IllegalArgumentException("unsupported opmode: " + opmode);

        if (!(key instanceof MSCAPISecretKey))
            throw new InvalidKeyException("MSCAPISecretKey required for initialization");

        this.wrappingKey = (MSCAPISecretKey) key;

        if (paramSpec != null) {

            if (!(paramSpec instanceof GOST28147ParameterSpec))
                throw new InvalidAlgorithmParameterException("MSCAPIParameterSpec required");

            GOST28147ParameterSpec p = (GOST28147ParameterSpec) paramSpec;

            // The spec's S-box name is resolved to the OID that engineUnwrap later sets on the
            // wrapping key and writes into the key blob.
            sbox = GOST28147NamedParameters.getByName(p.getSboxName());

            iv = p.getIV();

        }

    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {

        AlgorithmParameterSpec paramSpec = null;

        if (params != null) {

            try {

                // Any failure to extract a GOST28147ParameterSpec is swallowed, so the single
                // check below reports it as InvalidAlgorithmParameterException.
                paramSpec = params.getParameterSpec(GOST28147ParameterSpec.class);

            } catch (Exception e) {
                // неподходящие параметры обрабатываются ниже
            }

            if (paramSpec == null)
                throw new InvalidAlgorithmParameterException("can't handle parameter " + params.toString());

        }

        // A null params object passes through as a null spec and behaves like the init without
        // parameters.
        engineInit(opmode, key, paramSpec, random);

    }

}
