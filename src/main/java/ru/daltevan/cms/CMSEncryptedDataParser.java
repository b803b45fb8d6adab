/*
 * Reads a CMS EncryptedData ContentInfo from a stream and decrypts it lazily. The constructor
 * walks the EncryptedData sequence up to the encrypted content, keeping the algorithm identifier
 * and content type and leaving the ciphertext octet stream unread in input. getContentStream
 * rebuilds AlgorithmParameters from the identifier and returns a stream that decrypts input as it
 * is read. The accessors expose the identifier and its encoded parameters, and
 * getUnprotectedAttributes reads the optional attribute set once and caches it.
 */
package ru.daltevan.cms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import ru.daltevan.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.crypto.provider.GOST3413ParameterSpec;
import ru.daltevan.sccsp_obfuscated.AlgorithmSequenceReader;
import ru.daltevan.sccsp_obfuscated.EncryptedDataSequenceParser;
import ru.daltevan.sccsp_obfuscated.NamedBufferedStream;

public class CMSEncryptedDataParser extends CMSContentInfoParser
{
    EncryptedDataSequenceParser              encryptedDataParser;
    private AlgorithmIdentifier encryptionAlgorithm;
    /**
     * True until the first getUnprotectedAttributes call tries to read; false afterwards, so later
     * calls return the cached table, or null, without reading again.
     */
    private boolean                 attributesRead = true;
    private AttributeTable          unprotectedAttributes;

    public CMSEncryptedDataParser(
            byte[]    envelopedData)
            throws CMSInternalException, IOException
    {
        this(new ByteArrayInputStream(envelopedData));
    }

    public CMSEncryptedDataParser(
            InputStream envelopedData)
            throws CMSInternalException, IOException
    {
        // The superclass reads the outer ContentInfo and provides contentInfo, contentTypeOid and
        // input.
        super(envelopedData);

        // 16 - SEQUENCE tag
        this.encryptedDataParser = new EncryptedDataSequenceParser((ASN1SequenceParser)contentInfo.getContent(16));
        // Reads forward in encoding order: EncryptedContentInfo, then its algorithm and type, then
        // the encrypted content.
        AlgorithmSequenceReader data = encryptedDataParser.getEncryptedContentInfo();

        this.encryptionAlgorithm = data.getContentEncryptionAlgorithm();

        this.contentTypeOid = data.getContentType();

        // 4 - OCTET STRING tag
        ASN1OctetStringParser octs = (ASN1OctetStringParser)data.getEncryptedContent(4);
        // The ciphertext is not consumed here; it is decrypted only when getContentStream wraps
        // this stream.
        this.input = octs.getOctetStream();
    }

    private byte[] encodeObject(
            DEREncodable obj)
            throws IOException
    {
        if (obj != null)
        {
            ByteArrayOutputStream    bOut = new ByteArrayOutputStream();
            ASN1OutputStream            aOut = new ASN1OutputStream(bOut);
            aOut.writeObject(obj);
            return bOut.toByteArray();
        }
        return null;
    }

    /**
     * The identifier's parameters are expected to be a sequence whose first element is an octet
     * string. Kuznyechik takes its first 8 bytes and Magma its first 4, with the same spec
     * constants the generator uses; any other algorithm initialises from the DER encoding.
     */
    public InputStream getContentStream(SecretKey key) throws Exception
    {
        Cipher cipher = Cipher.getInstance(getEncryptionAlgOID());
        String algorithm = CipherFactory.INSTANCE.getBaseCipherName(encryptionAlgorithm.getObjectId().getId());

        AlgorithmParameters i = AlgorithmParameters.getInstance(algorithm);
        if (algorithm.equalsIgnoreCase("Kuznyechik")){
            ASN1Sequence objectAt = ((ASN1Sequence) encryptionAlgorithm.getParameters().getDERObject());
            byte[] iv = new byte[8];
            // An octet string shorter than 8 bytes makes arraycopy throw.
            System.arraycopy(((DEROctetString) objectAt.getObjectAt(0)).getOctets(), 0 , iv, 0, 8);
            GOST3413ParameterSpec CTR_ACPKM_Paramm = new GOST3413ParameterSpec.CTR_ACPKM(iv, 128,  2097152);
            i.init(CTR_ACPKM_Paramm);
        }else if(algorithm.equalsIgnoreCase("Magma")){
            ASN1Sequence objectAt = ((ASN1Sequence) encryptionAlgorithm.getParameters().getDERObject());
            byte[] iv = new byte[4];
            System.arraycopy(((DEROctetString) objectAt.getObjectAt(0)).getOctets(), 0 , iv, 0, 4);
            GOST3413ParameterSpec CTR_ACPKM_Paramm = new GOST3413ParameterSpec.CTR_ACPKM(iv, 64,  65536);
            i.init(CTR_ACPKM_Paramm);
        }else{
            i.init(encryptionAlgorithm.getParameters().getDERObject().getEncoded());
        }

        cipher.init(Cipher.DECRYPT_MODE, key, i);

        // Decryption runs as the caller reads, and the stream returned is the one
        // NamedBufferedStream exposes.
        return new NamedBufferedStream(new CipherInputStream(
                input, cipher)).getWrappedStream();
    }

    public String getEncryptedContentType()
    {
        return contentTypeOid.getId();
    }

    public String getEncryptionAlgOID()
    {
        return encryptionAlgorithm.getObjectId().toString();
    }

    public byte[] getEncryptionAlgParams()
    {
        try
        {
            // Absent parameters encode to null instead of failing.
            return encodeObject(encryptionAlgorithm.getParameters());
        }
        catch (Exception e)
        {
            throw new RuntimeException("exception getting encryption parameters", e);
        }
    }

    public AlgorithmParameters getEncryptionAlgorithmParameters(
            String provider)
            throws CMSInternalException,
                   NoSuchProviderException
    {
        // Hands the OID and the raw encoded parameters to CipherFactory, which builds the object
        // with the given provider.
        return CipherFactory.INSTANCE.createAlgorithmParameters(getEncryptionAlgOID(), getEncryptionAlgParams(), provider);

    }

    public AttributeTable getUnprotectedAttributes()
            throws IOException
    {
        if (unprotectedAttributes == null) {
            if (attributesRead) {
                ASN1SetParser o = encryptedDataParser.getUnprotectedAttributes();

                attributesRead = false;

                if (o != null)
                {
                    ASN1EncodableVector v = new ASN1EncodableVector();
                    DEREncodable obj;
                    while ((obj = o.readObject()) != null) {
                        // Each attribute must be a sequence; any other element type throws
                        // ClassCastException.
                        ASN1SequenceParser seq = (ASN1SequenceParser)obj;

                        v.add(seq.getDERObject());
                    }

                    // If the set is absent the table stays null, and because attributesRead is
                    // already false, later calls return null.
                    unprotectedAttributes = new AttributeTable(new DERSet(v));
                }
            }
        }

        return unprotectedAttributes;
    }
}
