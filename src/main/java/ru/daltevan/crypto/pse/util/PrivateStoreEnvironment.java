/*
 * Wraps one EncryptedPSE, obtained from PSEFactory by path and password, together with settings
 * that are pushed into it when needed. These settings are the threshold, the shared-secret
 * callback, the true-random preferences and an entropy generator. generate takes one of two
 * routes. When the store has no SecureRandom, it picks an entropy source and builds a
 * Gost28147SecureRandom, which is seeded with a descriptor string built from the path and options
 * and which supplies the new PSE. Otherwise it reads the existing store, or creates and writes a
 * new one. read and write keep the local threshold in step with the store's. setPath replaces the
 * PSE when switching between a token path and a file path.
 */
package ru.daltevan.crypto.pse.util;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

import ru.daltevan.crypto.pse.EncryptedPSE;
import ru.daltevan.crypto.pse.PSE;
import ru.daltevan.crypto.pse.PSEException;
import ru.daltevan.crypto.pse.PSEFactory;
import ru.daltevan.crypto.rand.EntropyGenerator;
import ru.daltevan.crypto.rand.EntropyGeneratorFactory;
import ru.daltevan.crypto.rand.Gost28147SecureRandom;
import ru.daltevan.crypto.rand.SecureRandomEntropyGenerator;
import ru.daltevan.crypto.rand.TRNGEntropyGenerator;
import ru.daltevan.io.FileFactory;

public class PrivateStoreEnvironment {
    private char[] password;
    /**
     * Kept here and pushed into the PSE by write and by generate's new-store branch; read copies
     * the store's value back.
     */
    private int threshold;
    private SharedSecretCallback sharedSecretCallback;
    private boolean needTrueRandom;
    private boolean wantTrueRandom;
    private EntropyGenerator entropyGenerator;
    private boolean transientStore;
    /**
     * Replaced by generate when it builds a random source and by setPath when switching between
     * token and file stores.
     */
    protected EncryptedPSE pse;

    public PrivateStoreEnvironment(String path) {
        this(path, (char[]) null);
    }

    public PrivateStoreEnvironment(String path, char[] password) {
        if (path != null) {
            // The PSE is created before setPassword because setPassword forwards the password to
            // it.
            this.pse = (EncryptedPSE) PSEFactory.getInstance(path, password);
            setPassword(password);
            this.pse.setInteractive(true);
            return;
        }
        throw new IllegalArgumentException("path must not be null");
    }

    public void delete() throws IOException {
        this.pse.erase();
        File f = FileFactory.getInstance(this.pse.getPath());
        if (f.exists() && f.isDirectory()) {
            String[] files = f.list();
            // The store's directory is removed only if nothing is left in it; File.list returns
            // null when the listing fails, and that is treated like an empty directory.
            if (files == null || files.length == 0) {
                f.delete();
            }
        }
    }

    public void deleteShared() throws IOException {
        this.pse.eraseShared();
        File f = FileFactory.getInstance(this.pse.getPath());
        if (f.exists() && f.isDirectory()) {
            String[] files = f.list();
            // Same cleanup as delete, after erasing only the shared part of the store.
            if (files == null || files.length == 0) {
                f.delete();
            }
        }
    }

    public boolean exists() {
        return this.pse.exists();
    }

    @Override
    protected void finalize() throws Throwable {
        setPassword(null);
        super.finalize();
    }

    public void generate() throws IOException {
        if (getSecureRandom() == null) {
            // Without a true-random requirement or preference, any generator set earlier through
            // setSecureRandom is kept; otherwise a TRNG is tried, and if it is not ready, need
            // throws while want falls back to the factory default.
            if (!this.needTrueRandom && !this.wantTrueRandom) {
                if (this.entropyGenerator == null) {
                    this.entropyGenerator = EntropyGeneratorFactory.getInstance();
                }
            } else {
                this.entropyGenerator = new TRNGEntropyGenerator();
                if (!this.entropyGenerator.isInited()) {
                    if (this.needTrueRandom) {
                        throw new IllegalStateException("TRNG is not available");
                    }
                    this.entropyGenerator = EntropyGeneratorFactory.getInstance();
                }
            }
            Gost28147SecureRandom random = new Gost28147SecureRandom(this.entropyGenerator);
            random.setUseRandIV(this.pse.isUseRandIV());
            String seedPath = this.pse.getPath();
            // Seed string example: path "store", non-interactive, no password and not transient
            // gives "store;NonInteractive"; a password adds ";Password=" with its characters.
            if (!this.pse.isInteractive()) {
                seedPath = seedPath + ";NonInteractive";
            }
            if (this.password != null) {
                seedPath = seedPath + ";Password=" + new String(this.password);
            }
            String seed = this.transientStore ? seedPath + ";Transient" : seedPath;
            random.setSeed(seed.getBytes());
            this.pse = (EncryptedPSE) random.getPSE();
        } else if (this.pse.exists()) {
            this.pse.read();
        } else {
            this.pse.setThreshold(this.threshold);
            this.pse.generate();
            this.pse.write();
        }
    }

    public EncryptedPSE getEncryptedPSE() {
        return this.pse;
    }

    public PSE getPSE() {
        return this.pse;
    }

    public String getPath() {
        return this.pse.getPath();
    }

    public SecureRandom getSecureRandom() {
        return this.pse.getSecureRandom();
    }

    public SharedSecretCallback getSharedSecretCallback() {
        return this.sharedSecretCallback;
    }

    public int getThreshold() {
        EncryptedPSE encryptedPSE = this.pse;
        // Falls back to the local value only when no PSE is held.
        return encryptedPSE != null ? encryptedPSE.getThreshold() : this.threshold;
    }

    public boolean isInited() {
        return this.pse.isInited();
    }

    public boolean isInteractive() {
        return this.pse.isInteractive();
    }

    public boolean isNeedTrueRandom() {
        return this.needTrueRandom;
    }

    public boolean isWantTrueRandom() {
        return this.wantTrueRandom;
    }

    public void read() throws PSEException, IOException {
        // The callback is handed over before read, so read runs with the one set on this
        // environment.
        this.pse.setSharedSecretCallback(this.sharedSecretCallback);
        this.pse.read();
        this.threshold = this.pse.getThreshold();
    }

    public void setInteractive(boolean interactiveMode) {
        this.pse.setInteractive(interactiveMode);
    }

    public void setNeedTrueRandom(boolean needTrueRandom) {
        this.needTrueRandom = needTrueRandom;
    }

    public final void setPassword(char[] passwd) {
        this.password = passwd;
        this.pse.setPassword(this.password);
    }

    public void setPath(String path) {
        if (path == null) {
            throw new IllegalArgumentException("null argument passed");
        } else if ((!PSEFactory.isPKCS11Token(this.pse.getPath()) || !PSEFactory.isPKCS11Token(path)) && (PSEFactory.isPKCS11Token(this.pse.getPath()) || PSEFactory.isPKCS11Token(path))) {
            // switching between a token and a file store needs a new PSE instance
            SecureRandom random = this.pse.getSecureRandom();
            this.pse = (EncryptedPSE) PSEFactory.getInstance(path, this.password);
            this.pse.setSecureRandom(random);
            this.pse.setInteractive(true);
        } else {
            this.pse.setPath(path);
        }
    }

    public void setSecureRandom(SecureRandom random) {
        this.pse.setSecureRandom(random);
        // Wraps the random source as an entropy generator, kept here and on the PSE, which
        // generate reuses when no true randomness is requested.
        SecureRandomEntropyGenerator generator = new SecureRandomEntropyGenerator(random);
        this.entropyGenerator = generator;
        this.pse.setEntropyGenerator(generator);
    }

    public void setSharedSecretCallback(SharedSecretCallback sharedSecretCallback) {
        this.sharedSecretCallback = sharedSecretCallback;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setWantTrueRandom(boolean wantTrueRandom) {
        this.wantTrueRandom = wantTrueRandom;
    }

    @Override
    public String toString() {
        return this.pse.toString();
    }

    public void write() throws PSEException, IOException {
        // The local threshold overrides the store's on every write: after read yields 3 and
        // setThreshold(5), write stores 5.
        this.pse.setThreshold(this.threshold);
        this.pse.write();
    }
}
