package ru.daltevan.cms;

import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.sccsp_obfuscated.CipherContext;
import ru.daltevan.sccsp_obfuscated.KeyIdCertSelector;
import ru.daltevan.sccsp_obfuscated.NamedBufferedStream;

/**
 * One recipient of a parsed message: how it is identified, the algorithm of the message content
 * and the algorithm that protects the content key for this recipient.
 */
public abstract class RecipientInformation
{
    protected KeyIdCertSelector rid = new KeyIdCertSelector();
    protected AlgorithmIdentifier encAlg;
    protected AlgorithmIdentifier keyEncAlg;
    protected InputStream data;
    protected CipherContext cipherContext;

    protected RecipientInformation(
        AlgorithmIdentifier encAlg,
        AlgorithmIdentifier keyEncAlg,
        InputStream data)
    {
        this.encAlg = encAlg;
        this.keyEncAlg = keyEncAlg;
        this.data = data;
    }

    /**
     * The cipher of the decrypted content, or null before the content is opened.
     */
    public CipherContext getCipherInputStream()
    {
        return cipherContext;
    }

    public void close() throws java.io.IOException
    {
        if (data != null)
        {
            data.close();
        }
    }

    public KeyIdCertSelector getRID()
    {
        return rid;
    }

    /**
     * Decrypts the message content with the content key recovered for this recipient.
     */
    public abstract NamedBufferedStream getContentStream(Key key, SecureRandom random)
        throws CMSInternalException;

    public InputStream getEncryptedContentStream(Key key, SecureRandom random)
        throws CMSInternalException
    {
        return getContentStream(key, random).getWrappedStream();
    }

    /**
     * The content cipher is the message's content algorithm, with its parameters when the
     * identifier carries any.
     */
    protected NamedBufferedStream getContentFromSessionKey(Key sKey, String provider)
        throws CMSInternalException, NoSuchProviderException
    {
        String encAlgOid = encAlg.getObjectId().getId();
        try
        {
            Cipher cipher = CipherFactory.INSTANCE.createCipher(encAlgOid, provider);
            DEREncodable sParams = encAlg.getParameters();
            if (sParams != null && !(sParams instanceof ASN1Null))
            {
                AlgorithmParameters params = CipherFactory.INSTANCE.createAlgorithmParameters(
                    encAlgOid, sParams.getDERObject().getEncoded(), provider);
                cipher.init(Cipher.DECRYPT_MODE, sKey, params);
            }
            else
            {
                cipher.init(Cipher.DECRYPT_MODE, sKey);
            }
            cipherContext = new CipherContext(cipher, null);
            return new NamedBufferedStream(new CipherInputStream(data, cipher));
        }
        catch (NoSuchProviderException e)
        {
            throw e;
        }
        catch (GeneralSecurityException e)
        {
            throw new CMSInternalException("can't set up content decryption", e);
        }
        catch (java.io.IOException e)
        {
            throw new CMSInternalException("can't encode content parameters", e);
        }
    }
}
