/*
 * Default entropy generator, which turns the time gaps between events into entropy. Each
 * handleSample tick is reduced to its difference from the previous tick. A PRF of that delta is
 * XORed into a pool, and the delta goes to an accumulator that checks its four low byte slices.
 * getEntropy lets the handler named by a system property, TouchHandler by default, collect, and
 * rechecks the accumulator. It returns a PRF of the pool and resets the pool, samples and last
 * tick.
 */
package ru.daltevan.crypto.rand;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

import ru.daltevan.util.Util;

public class ReadTickCounter implements EntropyGenerator {

    private final EntropyAccumulator accumulator = new EntropyAccumulator(4);
    private int lastTick;
    private byte[] pool;
    private String logTag = "LOG_TAG";

    private static void writeIntLittleEndian(int val, byte[] buf, int off) {
        buf[off + 3] = (byte) (val >>> 24);
        buf[off + 2] = (byte) (val >>> 16);
        buf[off + 1] = (byte) (val >>> 8);
        buf[off + 0] = (byte) val;
    }

    private static byte[] hashTick(int tick) {
        byte[] buf = intToBytes(tick);
        byte[] res = Util.prf(buf);
        Util.destroy(buf);
        return res;
    }

    private static byte[] intToBytes(int val) {
        byte[] buf = new byte[4];
        writeIntLittleEndian(val, buf, 0);
        return buf;
    }

    public static int rdtsc() {
        // Nanoseconds since boot cut to 32 bits; the int delta in handleSample is exact for gaps
        // under about 2.1 seconds.
        return (int) SystemClock.elapsedRealtimeNanos();
    }

    @Override
    public byte[] getEntropy() throws IOException {
        EventsHandler handler = EventsHandler.create(
                (String) AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return System.getProperty(EventsHandler.class.getName(), "TouchHandler");
                    }
                }), this);
        handler.collect();
        // A collect that returns without enough samples is treated as cancellation.
        if (!accumulator.hasEnoughEntropy())
            throw new IOException("canceled by user");
        byte[] res = Util.prf(pool);
        accumulator.clear();
        Arrays.fill(pool, (byte) 0);
        lastTick = 0;
        Log.d(logTag, "getEntropyEnded");
        return res;
    }

    @Override
    public final boolean isInited() {
        return true;
    }

    public final int getPercent() {
        return (int) accumulator.getScore();
    }

    public final boolean handleSample(int tick) throws UnsatisfiedLinkError, IOException {
        if (!isInited())
            throw new UnsatisfiedLinkError("rdtsc: native library not found");
        // The first delta is measured from 0, so it equals the raw tick.
        int delta = tick - lastTick;
        lastTick = tick;
        byte[] buf = hashTick(delta);
        // The pool is sized lazily to the PRF output length.
        if (pool == null)
            pool = new byte[buf.length];
        Util.xor(pool, 0, buf, 0, buf.length);
        accumulator.add(delta);
        boolean hasEnoughEntropy = accumulator.hasEnoughEntropy();
        Util.destroy(buf);
        return hasEnoughEntropy;
    }

}
