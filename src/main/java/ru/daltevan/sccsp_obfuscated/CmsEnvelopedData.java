/*
 * Parses a CMS EnvelopedData in a single streaming pass. The constructor reads past the recipient
 * infos and the encrypted content header, building one recipient information object per recognised
 * recipient, each tied to the content encryption algorithm and the encrypted content stream. The
 * unprotected attributes lie after that content, so they are read lazily once it has been
 * consumed, and close releases the underlying input.
 */
package ru.daltevan.sccsp_obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.EncryptedContentInfoParser;
import org.bouncycastle.asn1.cms.EnvelopedDataParser;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.asn1.cms.AttributeTable;
import ru.daltevan.cms.CMSContentInfoParser;
import ru.daltevan.cms.CMSInternalException;
import ru.daltevan.cms.KekRecipientInformation;
import ru.daltevan.cms.KeyAgreeRecipientInformation;
import ru.daltevan.cms.KeyTransRecipientInformation;

/**
 * Streams one CMS EnvelopedData message: its recipients, the encrypted content and, after the
 * content is read, the unprotected attributes.
 */
public class CmsEnvelopedData extends CMSContentInfoParser {

    private EnvelopedDataParser envelopedData;
    private AlgorithmIdentifier encAlg;
    private RecipientInfoStore recipientInfos;
    /**
     * Cached after the first lookup; it stays null when the message has no unprotected attributes.
     */
    private AttributeTable unprotectedAttributes;
    private boolean attributesRead;

    public CmsEnvelopedData(InputStream in) throws CMSInternalException {
        super(in);
        try {
            // Tag 16 is the ASN.1 SEQUENCE tag of the EnvelopedData body inside ContentInfo.
            envelopedData = new EnvelopedDataParser((ASN1SequenceParser) contentInfo.getContent(16));
            // The recipient infos are collected in full first because the parser only moves
            // forward, and the encrypted content info follows them.
            List infos = new ArrayList();
            ASN1SetParser s = envelopedData.getRecipientInfos();
            for (DEREncodable o = s.readObject(); o != null; o = s.readObject()) {
                infos.add(RecipientInfo.getInstance(o.getDERObject()));
            }
            EncryptedContentInfoParser eci = envelopedData.getEncryptedContentInfo();
            encAlg = eci.getContentEncryptionAlgorithm();
            contentTypeOid = eci.getContentType();
            // Tag 4 is OCTET STRING; a null result means the encrypted content is absent, and data
            // is then null.
            ASN1OctetStringParser octs = (ASN1OctetStringParser) eci.getEncryptedContent(4);
            InputStream data = octs != null ? octs.getOctetStream() : null;
            List l = new ArrayList();
            // Recipient types other than the four tested here are skipped, and every kept entry
            // shares the one data stream object.
            for (int i = 0; i != infos.size(); i++) {
                DEREncodable info = ((RecipientInfo) infos.get(i)).getInfo();
                if (info instanceof KeyTransRecipientInfo) {
                    l.add(new KeyTransRecipientInformation((KeyTransRecipientInfo) info, encAlg, data));
                } else if (info instanceof KekRecipientInfo) {
                    l.add(new KekRecipientInformation((KekRecipientInfo) info, encAlg, data));
                } else if (info instanceof KeyAgreeRecipientInfo) {
                    l.add(new KeyAgreeRecipientInformation((KeyAgreeRecipientInfo) info, encAlg, data));
                } else if (info instanceof PasswordRecipientInfo) {
                    // A password recipient is handled by the KEK recipient class.
                    l.add(new KekRecipientInformation((PasswordRecipientInfo) info, encAlg, data));
                }
            }
            recipientInfos = new RecipientInfoStore(l);
        } catch (IOException e) {
            // Read failures are rethrown as CMSInternalException with the cause kept.
            throw new CMSInternalException("IOException while reading enveloped data", e);
        }
    }

    public RecipientInfoStore getRecipientInfos() {
        return recipientInfos;
    }

    public String getEncryptionAlgOID() {
        return encAlg.getObjectId().getId();
    }

    public String getEncryptedContentType() {
        return contentTypeOid.getId();
    }

    /**
     * Returns null when absent. The attributes follow the encrypted content, so it must be read
     * first.
     */
    public AttributeTable getUnprotectedAttributes() throws IOException {
        if (!attributesRead) {
            // The flag is set before reading, so the parser is asked for the attributes at most
            // once.
            attributesRead = true;
            ASN1SetParser s = envelopedData.getUnprotectedAttrs();
            if (s != null) {
                ASN1EncodableVector v = new ASN1EncodableVector();
                for (DEREncodable o = s.readObject(); o != null; o = s.readObject()) {
                    v.add(o.getDERObject());
                }
                unprotectedAttributes = new AttributeTable(new DERSet(v));
            }
        }
        return unprotectedAttributes;
    }

    public void close() throws IOException {
        input.close();
    }
}
