/*
 * Stores integer samples and judges whether they hold enough entropy, based on how biased their
 * bits are. hasEnoughEntropy cuts every sample into a byte at one or more bit offsets and
 * estimates each slice from the per-bit frequency of ones. It keeps the best slice and compares it
 * with a fixed threshold. The same check feeds a 0 to 100 progress score that never decreases. The
 * owner adds samples with add, reads them out with toBytes and then discards them with clear.
 */
package ru.daltevan.crypto.rand;

import java.util.Arrays;
import java.util.Vector;

/**
 * Entropy accumulator
 */
public class EntropyAccumulator {

    private double score;

    private int bitCount;

    private final Vector<Integer> samples = new Vector<Integer>();

    EntropyAccumulator(int bitCount) {
        this.bitCount = bitCount;
    }

    private double binaryEntropy(double p) {
        return -p * log2(p) - (1 - p) * log2(1 - p);
    }

    private double estimateEntropy(byte[] buf) {
        int m0[] = new int[8];
        int maxmj = 0, minmj = buf.length;
        for (int i = 0; i < buf.length; i++) {
            byte b = buf[i];
            for (int j = 0; j < 8; j++) {
                if (((1 << j) & b) != 0)
                    m0[j]++;
            }
        }
        for (int j = 0; j < 8; j++) {
            if (m0[j] > maxmj)
                maxmj = m0[j];
            if (m0[j] < minmj)
                minmj = m0[j];
        }
        double pmin = (double) minmj / buf.length;
        double pmax = 1 - (double) maxmj / buf.length;
        // Takes the rarer of ones or zeros over the eight bit positions and lowers it by a 1.96 /
        // (4 * sqrt(2n)) margin; for n = 100 samples the margin is about 0.035.
        double p = Math.min(pmin, pmax) - 1.96 /
                (Math.sqrt(buf.length * 2) * 4);
        // A non-positive p would leave log2 undefined, so it counts as no entropy; otherwise the
        // per-bit entropy is scaled by all 8n bits.
        if (p <= 0)
            return 0;
        p = binaryEntropy(p);
        return buf.length * 8 * p;
    }

    private double log2(double p) {
        return Math.log(p) / Math.log(2);
    }

    synchronized void clear() {
        for (int i = 0; i < samples.size(); i++)
            samples.set(i, 0);
        samples.clear();
    }

    final void add(int tick) {
        samples.add(tick);
    }

    public synchronized byte[] toBytes() {
        return extractBits(0);
    }

    public synchronized byte[] extractBits(int offset) {
        byte[] buf = new byte[samples.size()];
        for (int i = 0; i < samples.size(); i++)
            buf[i] = (byte) ((samples.get(i) & (0x0ff << offset)) >> offset);
        return buf;
    }

    double getScore() {
        return score;
    }

    void updateScore(double value) {
        // A higher estimate replaces the score, and anything else still adds one, so progress only
        // moves forward; 100 is the ceiling.
        if (value > score)
            score = value;
        else
            score++;
        if (score > 100)
            score = 100;
    }

    final boolean hasEnoughEntropy() {
        double max = 0, e;
        byte[] buf;
        for (int i = 0; i < bitCount; i++) {
            buf = new byte[samples.size()];
            for (int j = 0; j < samples.size(); j++)
                buf[j] = (byte) ((samples.get(j) & (0xff << i)) >> i);
            e = estimateEntropy(buf);
            if (e > max)
                max = e;
            Arrays.fill(buf, (byte) 0);
        }
        // 259 bits in the best slice is the pass mark; below it the score is the estimate as a
        // percentage of 259.
        if (max > 259.0) {
            updateScore(100);
            return true;
        } else {
            updateScore(max / 259.0 * 100.0);
            return false;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            clear();
        } finally {
            super.finalize();
        }
    }

}
