package ru.daltevan.cms;

import java.io.InputStream;
import java.security.Key;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.sccsp_obfuscated.NamedBufferedStream;
import ru.daltevan.sccsp_obfuscated.PskRecipientInfo;

/**
 * A recipient holding a pre-shared key. The MAC key is derived from that key, so the verifier sets
 * the pre-shared key (and the device fingerprint, when the message carries one) before verifying.
 */
public class PskRecipientInformation extends RecipientInformation
{
    private PskRecipientInfo pskRecipientInfo;
    private byte[] sharedKey;
    private byte[] deviceFingerprint;

    public PskRecipientInformation(PskRecipientInfo info, AlgorithmIdentifier macAlg, InputStream data)
    {
        super(macAlg, info.getKeyEncryptionAlgorithm(), data);
        this.pskRecipientInfo = info;
        this.rid.setSubjectKeyId(info.getKeyIdentifier().getOctets());
    }

    public PskRecipientInfo getPskRecipientInfo()
    {
        return pskRecipientInfo;
    }

    public byte[] getSharedKey()
    {
        return sharedKey;
    }

    public void setPreSharedKey(byte[] key)
    {
        this.sharedKey = key;
    }

    public byte[] getDeviceFingerprint()
    {
        return deviceFingerprint;
    }

    public void setDeviceFingerprint(byte[] deviceFingerprint)
    {
        this.deviceFingerprint = deviceFingerprint;
    }

    /**
     * Authenticated content is not encrypted: the stream is the content as carried.
     */
    @Override
    public NamedBufferedStream getContentStream(Key key, SecureRandom random)
    {
        return new NamedBufferedStream(data);
    }
}
