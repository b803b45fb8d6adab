package ru.daltevan.crypto.rand;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

import ru.daltevan.util.Util;

/**
 * Entropy generator which uses: circles catcher handler and native BRNG library
 */
public class BRNGEntropyGenerator implements EntropyGenerator {

    /**
     * Only the low byte of each sample is scored, since bitCount 1 tries just the unshifted
     * window.
     */
    private final EntropyAccumulator accumulator = new EntropyAccumulator(1);

    /**
     * Flag shows library load result
     */
    private static boolean libraryLoaded = false;

    static {

        // A load failure is only printed, so the class still loads and isInited() reports false
        // from then on.
        try {
            //trying to load scbrng library
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    System.loadLibrary("scbrng");
                    return null;
                }
            });
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            System.err.println(e);
        }

    }

    /**
     * Collects entropy
     *
     * @return entropy
     * @throws IOException
     */
    public byte[] getEntropy() throws UnsatisfiedLinkError, IOException {
        if (!isInited()) // checking library load result, throws exception if it was not loaded
            throw new UnsatisfiedLinkError("scbrng: native library not found");
        //creating events handler if library load was successful
        EventsHandler handler = EventsHandler.create(
                (String) AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return System.getProperty(EventsHandler.class.getName(), "CirclesHandler");
                    }
                }), this);
        //getting circles
        try {
            // Any exception from the handler, including unchecked ones, reaches the caller as an
            // IOException.
            handler.collect();
        } catch (Exception e) {
            throw new IOException("BRNG circles catching error", e);
        }
        //check if there is enough entropy
        if (!accumulator.hasEnoughEntropy())
            throw new IOException("canceled by user");
        byte[] rand = accumulator.toBytes(); //get collected samples
        byte[] res = Util.prf(rand); //processing collected samples through PRF, to get key
        accumulator.clear(); // clearing accumulator
        Arrays.fill(rand, (byte) 0); // clearing BRNG samples
        return res; //return key derived from BRNG samples
    }

    public final int getPercent() {
        return (int) accumulator.getScore();
    }

    /**
     * Called once per sample. A true result tells the caller that enough entropy has been gathered
     * and collecting can stop.
     */
    public boolean handleSample(int key) throws UnsatisfiedLinkError, IOException {
        if (!isInited())
            throw new UnsatisfiedLinkError("scbrng: native library not found");
        accumulator.add(key);
        return accumulator.hasEnoughEntropy();
    }

    /**
     * @return BRNG library load status
     */
    public final boolean isInited() {
        return libraryLoaded;
    }

}
