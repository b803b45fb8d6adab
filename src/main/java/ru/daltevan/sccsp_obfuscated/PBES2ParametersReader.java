/*
 * Holds PBES2 parameters as a key derivation function and an encryption scheme. It is built either
 * from the two parts directly or by parsing a two-element sequence. Parsing accepts only PBKDF2
 * and reads its parameters with this library's PBKDF2Params, so the PRF field is kept; the
 * encryption scheme is read as a plain AlgorithmIdentifier. toASN1Object writes the two parts back
 * in the same order, so a parsed value re-encodes as a sequence of the same two elements.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.asn1.pkcs.PBKDF2Params;

/**
 * PBES2 parameters (RFC 8018) whose PBKDF2 parameters keep the PRF:
 * <pre>
 * PBES2-params ::= SEQUENCE {
 *     keyDerivationFunc AlgorithmIdentifier {{PBES2-KDFs}},
 *     encryptionScheme AlgorithmIdentifier {{PBES2-Encs}} }
 * </pre>
 */
public class PBES2ParametersReader extends ASN1Encodable
{
    private KeyDerivationFunc keyDerivationFunc;
    private AlgorithmIdentifier encryptionScheme;

    public PBES2ParametersReader(KeyDerivationFunc keyDerivationFunc, AlgorithmIdentifier encryptionScheme)
    {
        this.keyDerivationFunc = keyDerivationFunc;
        this.encryptionScheme = encryptionScheme;
    }

    /**
     * PBKDF2 is the only key derivation function PBES2 defines; any other is rejected.
     */
    public PBES2ParametersReader(ASN1Sequence seq)
    {
        // Element 0 is the KDF AlgorithmIdentifier read as a sequence: its element 0 is the
        // algorithm OID and its element 1 holds the parameters.
        ASN1Sequence funcSeq = ASN1Sequence.getInstance(seq.getObjectAt(0));
        if (!PKCSObjectIdentifiers.id_PBKDF2.equals(funcSeq.getObjectAt(0)))
        {
            throw new IllegalArgumentException("unknown key derivation function: " + funcSeq.getObjectAt(0));
        }
        // The library constant is stored in place of the parsed OID, which the check above showed
        // to be equal.
        keyDerivationFunc = new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, PBKDF2Params.getInstance(funcSeq.getObjectAt(1)));
        encryptionScheme = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
    }

    public KeyDerivationFunc getKeyDerivationFunc()
    {
        return keyDerivationFunc;
    }

    public AlgorithmIdentifier getEncryptionScheme()
    {
        return encryptionScheme;
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(keyDerivationFunc);
        v.add(encryptionScheme);
        return new DERSequence(v);
    }
}
