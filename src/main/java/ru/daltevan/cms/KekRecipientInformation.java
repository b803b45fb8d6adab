package ru.daltevan.cms;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.sccsp_obfuscated.KekRecipientInfo;
import ru.daltevan.sccsp_obfuscated.NamedBufferedStream;
import ru.daltevan.sccsp_obfuscated.PasswordRecipientInfo;

/**
 * A recipient whose content key is wrapped under a key-encryption key: one distributed beforehand
 * (KEKRecipientInfo) or one derived from a password (PasswordRecipientInfo). The key passed to
 * getContentStream is that key-encryption key.
 */
public class KekRecipientInformation extends RecipientInformation
{
    private ASN1OctetString encryptedKey;
    private boolean password;

    public KekRecipientInformation(KekRecipientInfo info, AlgorithmIdentifier encAlg, InputStream data)
    {
        super(encAlg, info.getKeyEncryptionAlgorithm(), data);
        this.encryptedKey = info.getEncryptedKey();
        this.rid.setSubjectKeyId(info.getKekid().getKeyIdentifier().getOctets());
    }

    public KekRecipientInformation(PasswordRecipientInfo info, AlgorithmIdentifier encAlg, InputStream data)
    {
        super(encAlg, info.getEncryptionAlgorithm(), data);
        this.encryptedKey = info.getEncryptedKey();
        this.password = true;
    }

    /**
     * A KEK recipient unwraps with its key-encryption algorithm. A password recipient unwraps with
     * the wrap algorithm of the key's algorithm and the IV its PWRI-KEK parameters carry.
     */
    @Override
    public NamedBufferedStream getContentStream(Key key, SecureRandom random)
        throws CMSInternalException
    {
        try
        {
            Cipher keyCipher;
            if (password)
            {
                keyCipher = CipherFactory.INSTANCE.createCipher(
                    CipherFactory.INSTANCE.getKeyWrapAlgorithm(key.getAlgorithm()), "SC");
                ASN1Sequence params = ASN1Sequence.getInstance(keyEncAlg.getParameters());
                byte[] iv = ASN1OctetString.getInstance(params.getObjectAt(1)).getOctets();
                keyCipher.init(Cipher.UNWRAP_MODE, key, new IvParameterSpec(iv));
            }
            else
            {
                keyCipher = CipherFactory.INSTANCE.createCipher(keyEncAlg.getObjectId().getId(), "SC");
                keyCipher.init(Cipher.UNWRAP_MODE, key);
            }
            Key sKey = keyCipher.unwrap(encryptedKey.getOctets(),
                CipherFactory.INSTANCE.getKeyAlgorithmName(encAlg.getObjectId().getId()), Cipher.SECRET_KEY);
            return getContentFromSessionKey(sKey, "SC");
        }
        catch (NoSuchProviderException e)
        {
            throw new CMSInternalException("can't find provider.", e);
        }
        catch (GeneralSecurityException e)
        {
            throw new CMSInternalException("can't unwrap content key.", e);
        }
    }
}
