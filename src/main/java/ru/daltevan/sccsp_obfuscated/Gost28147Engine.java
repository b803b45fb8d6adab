/*
 * Computes a chained value. Each input byte is XORed into an 8-byte IV buffer, and each time 8
 * bytes have been absorbed the buffer is encrypted in place with the key and S-box, so the IV
 * carries the running result. counter tracks how many bytes of the current block are filled, and
 * syncCounter counts encrypted blocks up to 2. doFinal pads with zero blocks until at least two
 * blocks have been encrypted, then returns the first 4 IV bytes.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.SymmetricKey;

public class Gost28147Engine extends Gost28147EngineBase
    implements Cloneable
{
    private int syncCounter = 0;

    @Override
    public void setMode(int i)
    {
        // Clears the bit with value 2 and keeps the rest; for example, 3 becomes 1 and 6 becomes
        // 4.
        mode = i & 0xfffffffd;
    }

    @Override
    void initEngine(boolean flag, SymmetricKey key, byte[] ivIn, byte[] sbox, int modeNo)
    {
        setKey(key);
        setIv(ivIn);
        setSbox(sbox);
        setMode(modeNo);
        // Starts from an empty block and zero encrypted blocks; counter is shared with the base
        // class.
        counter = syncCounter = 0;
    }

    @Override
    int processEngine(byte[] bufIn, int offIn, byte[] bufOut, int offOut, int length)
    {
        int cnt = 0;
        // Rejects an input range that runs past the end of bufIn.
        if(offIn + length > bufIn.length)
            throw new IllegalArgumentException("invalid input buffer length");
        int Sboxes[] = workingKey.getKeyWords();
        byte workingIv[] = getIvCopy();
        byte Sbox[] = getSboxTable();
        // Completes a block left partly filled by an earlier call and encrypts it once it reaches
        // 8 bytes; for example, with counter 5 and length 20, three bytes finish the block and 17
        // remain.
        if(counter > 0)
        {
            while(length > 0)
            {
                workingIv[counter++] ^= bufIn[offIn++];
                length--;
                cnt++;
                if(counter == 8)
                {
                    Gost28147EngineBase.encryptBlockInPlace(Sboxes, workingIv, Sbox);
                    if(syncCounter < 2)
                        syncCounter++;
                    counter = 0;
                    break;
                }
            }
        }
        // Whole blocks are processed as two 32-bit words rather than bytes, then written back to
        // the IV buffer; continuing the example, two blocks use 16 bytes and 1 remains.
        if(length >= 8)
        {
            int N1[] = new int[2];
            int bufN[] = new int[2];
            N1[0] = Gost28147EngineBase.readWord(workingIv, 0);
            N1[1] = Gost28147EngineBase.readWord(workingIv, 4);
            for(; length >= 8; length -= 8) {
                bufN[0] = Gost28147EngineBase.readWord(bufIn, offIn);
                bufN[1] = Gost28147EngineBase.readWord(bufIn, offIn + 4);
                N1[0] ^= bufN[0];
                N1[1] ^= bufN[1];
                Gost28147EngineBase.encryptHalves(Sboxes, N1, Sbox);
                // syncCounter stops at 2 because doFinal only needs to know whether at least two
                // blocks were encrypted.
                if(syncCounter < 2)
                    syncCounter++;
                offIn += 8;
                cnt += 8;
            }
            Gost28147EngineBase.writeWord(N1[0], workingIv, 0);
            Gost28147EngineBase.writeWord(N1[1], workingIv, 4);
        }
        // Leftover bytes start a new partial block, kept in counter for the next call; the example
        // ends with counter 1 and returns 20.
        while(length > 0)
        {
            workingIv[counter++] ^= bufIn[offIn++];
            length--;
            cnt++;
            if(counter == 8)
            {
                Gost28147EngineBase.encryptBlockInPlace(Sboxes, workingIv, Sbox);
                if(syncCounter < 2)
                    syncCounter++;
                counter = 0;
            }
        }
        // All work is done on a copy, which is written back to iv only here, after every byte has
        // been absorbed.
        System.arraycopy(workingIv, 0, iv, 0, 8);
        workingKey.finishRound();
        return cnt;
    }

    @Override
    public byte[] doFinal()
    {
        byte tmpBuf[] = new byte[4];
        // A partly filled block is finished through encryptIv before the zero padding below.
        if(counter != 0)
        {
            encryptIv();
            counter = 0;
            if(syncCounter < 2)
                syncCounter++;
        }
        // Feeds 8 zero bytes at a time until two blocks have been encrypted in total; the loop
        // ends only through processBlocks raising syncCounter.
        if(syncCounter < 2)
        {
            byte inToOut[] = new byte[8];

            while(syncCounter < 2)
                processBlocks(inToOut, 0, null, 0, 8);
        }
        // The result is the first 4 bytes of the chained IV.
        System.arraycopy(iv, 0, tmpBuf, 0, tmpBuf.length);
        return tmpBuf;
    }

    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        // Builds a fresh engine and copies the key, S-box, both IV arrays, both counters,
        // processed and mode into it.
        Gost28147Engine gost = new Gost28147Engine();
        gost.syncCounter = syncCounter;
        gost.counter = counter;
        gost.setSbox(getSbox());
        gost.setKey(workingKey.exportKey());
        System.arraycopy(iv, 0, gost.iv, 0, iv.length);
        System.arraycopy(initialIv, 0, gost.initialIv, 0, initialIv.length);
        gost.processed = processed;
        gost.mode = mode;
        return gost;
    }

    @Override
    public void reset()
    {
        // syncCounter belongs to this class, so it must be cleared in addition to the base reset.
        super.reset();
        syncCounter = 0;
    }
}
