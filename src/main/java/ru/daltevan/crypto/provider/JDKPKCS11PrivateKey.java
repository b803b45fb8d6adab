package ru.daltevan.crypto.provider;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Handle to a private key held on a PKCS#11 token, identified by user, slot and alias. It holds no
 * key material of its own.
 */
public class JDKPKCS11PrivateKey implements PrivateKey {
    private PublicKey publicKey;
    private final String format = "PKCS#11";
    private final String user;
    private final int slot;
    private final String alias;

    public JDKPKCS11PrivateKey(String user, int slot, String alias) {
        this.user = user;
        this.slot = slot;
        this.alias = alias;
    }

    @Override
    public String getAlgorithm() {
        // With no public key attached, this falls back to the format name.
        return publicKey != null ? publicKey.getAlgorithm() : format;
    }

    @Override
    public byte[] getEncoded() {
        return (user + "/" + slot + "/" + alias).getBytes();
    }

    @Override
    public String getFormat() {
        return format;
    }

    public String getAlias() {
        return alias;
    }

    public int getSlot() {
        return slot;
    }

    public String getUser() {
        return user;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }
}
