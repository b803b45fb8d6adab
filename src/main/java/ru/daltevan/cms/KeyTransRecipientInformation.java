/*
 * Represents one key-transport recipient of enveloped data. The constructor keeps the recipient's
 * wrapped content key and a selector that finds the recipient by subject key identifier.
 * getContentStream unwraps that key with the caller's key and passes it to the shared decryption
 * path in RecipientInformation.
 */
package ru.daltevan.cms;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.sccsp_obfuscated.NamedBufferedStream;
import ru.daltevan.sccsp_obfuscated.KeyTransRecipientInfo;
import ru.daltevan.sccsp_obfuscated.KeyIdCertSelector;
import ru.daltevan.sccsp_obfuscated.RecipientIdentifier;

public class KeyTransRecipientInformation extends RecipientInformation {
    private KeyTransRecipientInfo keyTransInfo;
    private AlgorithmIdentifier keyEncAlgorithm;

    /**
     * The first argument is passed to the superclass and also kept; its OID later names the
     * unwrapped secret key.
     */
    public KeyTransRecipientInformation(final KeyTransRecipientInfo keyTransInfo, final AlgorithmIdentifier keyEncAlgorithm, final InputStream inputStream) {
        super(keyEncAlgorithm, AlgorithmIdentifier.getInstance(keyTransInfo.getKeyEncryptionAlgorithm()), inputStream);
        this.keyTransInfo = keyTransInfo;
        this.keyEncAlgorithm = keyEncAlgorithm;
        this.rid = new KeyIdCertSelector();
        final RecipientIdentifier recipientIdentifier = keyTransInfo.getRecipientIdentifier();
        // The selector matches only on subject key identifier, taken from the recipient
        // identifier's key identifier octets.
        this.rid.setSubjectKeyId(recipientIdentifier.getKeyIdentifier().getOctets());
    }

    @Override
    public NamedBufferedStream getContentStream(final Key key, final SecureRandom secureRandom) throws CMSInternalException {
        try {
            final byte[] array = this.keyTransInfo.getEncryptedKey().getOctets();
            final Cipher instance = Cipher.getInstance(this.keyEncAlg.getObjectId().getId(), "SC");
            // Mode 4 is Cipher.UNWRAP_MODE, so the given key must be able to unwrap for the
            // provider named "SC".
            instance.init(4, key);
            // Type 3 is Cipher.SECRET_KEY. The recovered session key then decrypts the content
            // through getContentFromSessionKey, using the same provider.
            return super.getContentFromSessionKey(instance.unwrap(array, this.keyEncAlgorithm.getObjectId().getId(), 3), "SC");
        }
        catch (NoSuchProviderException ex) {
            throw new CMSInternalException("can't find provider.", ex);
        }
        catch (NoSuchAlgorithmException ex2) {
            throw new CMSInternalException("can't find algorithm.", ex2);
        }
        catch (InvalidKeyException ex3) {
            throw new CMSInternalException("key invalid in message.", ex3);
        }
        catch (NoSuchPaddingException ex4) {
            throw new CMSInternalException("required padding not supported.", ex4);
        }
    }
}
