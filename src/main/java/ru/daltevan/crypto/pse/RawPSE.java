/*
 * Keeps a PSE in memory under an empty path, moving mkey, mask, kek and rand data in and out as
 * byte arrays through the buffer getters and setters. Setters and most getters copy arrays, so
 * callers and this object never share buffers. read rebuilds keys from buffers set earlier, erase
 * only clears memory, and write does nothing.
 */
package ru.daltevan.crypto.pse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ru.daltevan.crypto.rand.Gost28147SecureRandom;
import ru.daltevan.sccsp_obfuscated.CryptoTokenException;
import ru.daltevan.util.Util;

/**
 * PSE representation backed by in-memory buffers.
 */
public class RawPSE extends EncryptedPSE {

    public RawPSE(String path, char[] pinArray) {
        super("", pinArray);
    }

    @Override
    public void erase() throws IOException {
        this.clean();
    }

    @Override
    public byte[] getKekBuffer() {
        return this.kekBuffer.clone();
    }

    @Override
    public byte[] getMaskBuffer() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            this.writeMaskData(bout);
            return bout.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    @Override
    public byte[] getMkeyBuffer() {
        // Each call regenerates every share and so needs secureRandom; mask data fetched before
        // this call no longer pairs with the returned mkey data.
        this.generateMasks();
        byte[] buffer = new byte[this.mkeyHeader.length +
                this.mkeyBuffer.length];
        System.arraycopy(this.mkeyHeader, 0, buffer, 0, this.mkeyHeader.length);
        System.arraycopy(
                this.mkeyBuffer, 0,
                buffer, this.mkeyHeader.length,
                this.mkeyBuffer.length
        );
        return buffer;
    }

    @Override
    public byte[] getRandBuffer() {
        // Each call makes and wraps a new rand key, replacing the previous one.
        this.generateRandKey();
        return this.randBuffer.clone();
    }

    @Override
    public synchronized void read() throws IOException, PSEException {
        this.reconstructMask(this.maskBuffer);
        try {
            // unpack throws CryptoTokenException only once kek and randBuffer are in place, so
            // generateRandKey below can still wrap a new rand key under kek.
            this.unpack();
        } catch (CryptoTokenException ex) {
            byte[] randomizer;
            try {
                if (!this.isInteractive()) {
                    throw new CryptoTokenException("could not get entropy");
                }
                randomizer = this.entropyGenerator.getEntropy();
            } catch (IOException ex2) {
                throw new PSEException("IO error", ex2);
            } catch (UnsatisfiedLinkError er) {
                throw new PSEException("could not get entropy", er);
            }
            this.setSecureRandom(new Gost28147SecureRandom(
                    this,
                    randomizer
            ));
            Util.destroy(randomizer);
        }
        this.generateRandKey();
    }

    @Override
    public void setKekBuffer(byte[] buffer) {
        this.kekBuffer = buffer.clone();
    }

    @Override
    public void setMaskBuffer(byte[] buffer) {
        this.maskBuffer = buffer.clone();
    }

    @Override
    public void setMkeyBuffer(byte[] buffer) {
        ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
        try {
            // Parsed as a whole mkey file: the header, whose magic selects the wrapper, then the
            // attached shares.
            this.readMkey(bin);
            bin.close();
        } catch (IOException ex) {
            throw new IllegalArgumentException("could not read Mkey", ex);
        }
    }

    @Override
    public void setRandBuffer(byte[] buffer) {
        this.randBuffer = buffer.clone();
    }

    @Override
    public void write() {
        return;
    }
}
