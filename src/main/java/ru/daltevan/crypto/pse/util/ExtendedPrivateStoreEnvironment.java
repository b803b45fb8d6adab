/*
 * Adds CMS-based data protection and raw buffer access to PrivateStoreEnvironment. encrypt wraps
 * the clear data in a CMS DigestedData, then encrypts that encoding into a CMS EncryptedData under
 * the store's KEK. decrypt undoes both layers and returns the original content. The digest and
 * encryption algorithm ids come from system properties, and encrypt replaces them when the store's
 * wrap algorithm is Kuznyechik. The buffer getters and setters pass through only to a RawPSE
 * store. derive builds a child environment on a DerivedPSE chained to this one's store.
 */
package ru.daltevan.crypto.pse.util;

import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import ru.daltevan.cms.CMSDigestedData;
import ru.daltevan.cms.CMSDigestedDataGenerator;
import ru.daltevan.cms.CMSEncryptedData;
import ru.daltevan.cms.CMSEncryptedDataGenerator;
import ru.daltevan.cms.CMSProcessableByteArray;
import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.pse.DerivedPSE;
import ru.daltevan.crypto.pse.EncryptedPSE;
import ru.daltevan.crypto.pse.RawPSE;

public class ExtendedPrivateStoreEnvironment extends PrivateStoreEnvironment {
    /**
     * Both ids can be overridden through these system properties, read when the instance is built;
     * encrypt may replace them later.
     */
    private String digestAlgorithm = System.getProperty("ru.daltevan.crypto.pse.DigestAlgorithm", DalteVanObjectIdentifiers.gostR3411.getId());
    private String encryptionAlgorithm = System.getProperty("ru.daltevan.crypto.pse.EncryptionAlgorithm", DalteVanObjectIdentifiers.gost28147_gfb.getId());

    public ExtendedPrivateStoreEnvironment(String path) {
        super(path);
    }

    public byte[] decrypt(byte[] encryptedData) throws Exception {
        SecretKey keySpec;
        byte[] digestedClearData = null;
        try {
            SymmetricKey key = this.pse.getKEK();
            byte[] keyData = key.getKey();
            // Turns the KEK into a JCA SecretKey through the provider named "SC"; any failure,
            // from a missing provider to bad key bytes, is reported as invalid or corrupted masks.
            try {
                keySpec = SecretKeyFactory.getInstance(key.getAlgorithm(), "SC").generateSecret(new SecretKeySpec(keyData, key.getAlgorithm()));
            } catch (Exception e) {
                throw new IllegalArgumentException("invalid or corrupted masks", e);
            }
            CMSEncryptedData encryptedContent = new CMSEncryptedData(encryptedData);
            // The EncryptedData decrypts to the encoded DigestedData, whose inner content is
            // returned; the return expression is evaluated before finally runs, so the wipe
            // reaches only this intermediate buffer.
            digestedClearData = encryptedContent.getContent(keySpec);
            return new CMSDigestedData(digestedClearData).getContent();
        } finally {
            if (digestedClearData != null) {
                Arrays.fill(digestedClearData, (byte) 0);
            }
        }
    }

    public ExtendedPrivateStoreEnvironment derive(byte[] keyID, byte[] serial) {
        // The constructor first creates a factory PSE for the empty path; it is replaced at once
        // by the DerivedPSE linked to this environment's store.
        ExtendedPrivateStoreEnvironment pse = new ExtendedPrivateStoreEnvironment("");
        DerivedPSE derivedPSE = new DerivedPSE("", null);
        derivedPSE.setParentPSE(this.pse);
        derivedPSE.derive(keyID, serial);
        pse.pse = derivedPSE;
        return pse;
    }

    public byte[] encrypt(byte[] clearData) throws Exception {
        SecretKey keySpec;
        byte[] digestedClearData = null;
        try {
            // With a Kuznyechik wrap, the 2012-256 digest and the Kuznyechik CTR-ACPKM cipher
            // replace the property values; they are stored in the fields, so the switch lasts for
            // later calls on this instance.
            if (this.pse.getWrapAlgorithm().equalsIgnoreCase("Kuznyechik")) {
                this.digestAlgorithm = TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId();
                this.encryptionAlgorithm = TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm.getId();
            }
            CMSDigestedDataGenerator ddGen = new CMSDigestedDataGenerator();
            digestedClearData = ddGen.generate(new CMSProcessableByteArray(clearData), this.digestAlgorithm).getEncoded();
            SymmetricKey key = this.pse.getKEK();
            byte[] keyData = key.getKey();
            try {
                keySpec = SecretKeyFactory.getInstance(key.getAlgorithm(), "SC").generateSecret(new SecretKeySpec(keyData, key.getAlgorithm()));
            } catch (Exception e) {
                throw new IllegalArgumentException("invalid or corrupted masks", e);
            }
            CMSEncryptedDataGenerator edGen = new CMSEncryptedDataGenerator();
            // Marks the encrypted content as DigestedData, which is the layer decrypt unwraps
            // after decryption.
            edGen.setContentType(CMSObjectIdentifiers.digestedData.getId());
            CMSEncryptedData encryptedData = edGen.generate(new CMSProcessableByteArray(digestedClearData), this.encryptionAlgorithm, keySpec);
            return encryptedData.getEncoded();
        } finally {
            // Zeroes the encoded DigestedData on every exit, including when key setup or
            // encryption throws.
            if (digestedClearData != null) {
                Arrays.fill(digestedClearData, (byte) 0);
            }
        }
    }

    /**
     * This and the other buffer accessors below work only when the wrapped store is a RawPSE, and
     * throw IllegalStateException for any other type.
     */
    public byte[] getKekBuffer() {
        if (this.pse instanceof RawPSE) {
            return ((RawPSE) this.pse).getKekBuffer();
        }
        throw new IllegalStateException("RawPSE required");
    }

    public byte[] getMaskBuffer() {
        if (this.pse instanceof RawPSE) {
            return ((RawPSE) this.pse).getMaskBuffer();
        }
        throw new IllegalStateException("RawPSE required");
    }

    public byte[] getMkeyBuffer() {
        if (this.pse instanceof RawPSE) {
            return ((RawPSE) this.pse).getMkeyBuffer();
        }
        throw new IllegalStateException("RawPSE required");
    }

    public byte[] getRandBuffer() {
        if (this.pse instanceof RawPSE) {
            return ((RawPSE) this.pse).getRandBuffer();
        }
        throw new IllegalStateException("RawPSE required");
    }

    public boolean isUseRandIV() {
        return this.pse.isUseRandIV();
    }

    public void setKekBuffer(byte[] kekBuffer) {
        if (this.pse instanceof RawPSE) {
            ((RawPSE) this.pse).setKekBuffer(kekBuffer);
            return;
        }
        throw new IllegalStateException("RawPSE required");
    }

    public void setMaskBuffer(byte[] maskBuffer) {
        if (this.pse instanceof RawPSE) {
            ((RawPSE) this.pse).setMaskBuffer(maskBuffer);
            return;
        }
        throw new IllegalStateException("RawPSE required");
    }

    public void setMkeyBuffer(byte[] encryptedKey) {
        if (this.pse instanceof RawPSE) {
            ((RawPSE) this.pse).setMkeyBuffer(encryptedKey);
            return;
        }
        throw new IllegalStateException("RawPSE required");
    }

    /**
     * Links the inner PSE objects rather than the environments; a null argument clears the parent
     * link.
     */
    public void setParentPSE(PrivateStoreEnvironment pse) {
        if (pse != null) {
            this.pse.setParentPSE(pse.pse);
        } else {
            this.pse.setParentPSE(null);
        }
    }

    public void setRandBuffer(byte[] randBuffer) {
        if (this.pse instanceof RawPSE) {
            ((RawPSE) this.pse).setRandBuffer(randBuffer);
            return;
        }
        throw new IllegalStateException("RawPSE required");
    }

    public void setUseRandIV(boolean useRandIV) {
        this.pse.setUseRandIV(useRandIV);
    }
}
