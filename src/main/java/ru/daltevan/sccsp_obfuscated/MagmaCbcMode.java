/*
 * Processes whole 8-byte blocks in a chained block mode over the inherited Magma round functions,
 * carrying the chaining value between calls in the inherited iv array. initEngine records the
 * direction in firstBlock and loads the key, IV, S-box and mode. processEngine then checks sizes,
 * walks the blocks and writes the last chaining value back to iv.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.SymmetricKey;

public class MagmaCbcMode extends Gost28147EngineBase
{
    @Override
    void initEngine(boolean encrypting, SymmetricKey key, byte[] iv, byte[] sBox, int freq)
    {
        this.firstBlock = encrypting;
        setKey(key);
        setIv(iv);
        setSbox(sBox);
        setMode(freq);
    }

    @Override
    int processEngine(byte[] inBuf, int inPos, byte[] outbuf, int outPos, int length)
    {
        if (length % 8 != 0)
            throw new IllegalArgumentException("invalid length");
        if (inPos + length > inBuf.length)
            throw new IllegalArgumentException("invalid input buffer length");
        if (outPos + length > outbuf.length)
            throw new IllegalArgumentException("invalid output buffer length");
        byte[] sboxArray = getSboxTable();
        int[] sboxAndKey = this.workingKey.getKeyWords();
        int[] inputWords = new int[2];
        int[] outputWords = new int[2];
        int[] iterationWords = new int[2];
        outputWords[0] = readWord(iv, 0);
        outputWords[1] = readWord(iv, 4);

        // With firstBlock false, each block goes through encryptRound and is then XORed with the
        // chaining value, and the chaining value becomes the unprocessed input block.
        if (!firstBlock)
        {
            for (int i = 0; i < length / 8; i++)
            {
                inputWords[0] = iterationWords[0] = readWord(inBuf, inPos + i * 8);
                inputWords[1] = iterationWords[1] = readWord(inBuf, inPos + i * 8 + 4);

                encryptRound(sboxAndKey, iterationWords, 0, sboxArray);
                iterationWords[0] ^= outputWords[0];
                iterationWords[1] ^= outputWords[1];
                outputWords[0] = inputWords[0];
                outputWords[1] = inputWords[1];
                writeWord(iterationWords[0], outbuf, outPos + i * 8);
                writeWord(iterationWords[1], outbuf, outPos + i * 8 + 4);
            }
        }
        else
            for (int i = 0; i < length / 8; i++)
            {
                // With firstBlock true, each input block is XORed with the chaining value before
                // decryptRound, and the result is both written out and kept as the next chaining
                // value.
                inputWords[0] = readWord(inBuf, inPos + i * 8);
                inputWords[1] = readWord(inBuf, inPos + i * 8 + 4);
                iterationWords[0] = inputWords[0] ^ outputWords[0];
                iterationWords[1] = inputWords[1] ^ outputWords[1];

                decryptRound(sboxAndKey, iterationWords, 0, sboxArray);
                outputWords[0] = iterationWords[0];
                outputWords[1] = iterationWords[1];
                writeWord(iterationWords[0], outbuf, outPos + i * 8);
                writeWord(iterationWords[1], outbuf, outPos + i * 8 + 4);
            }

        // Storing the final chaining value lets the next call continue the chain. For example,
        // after 24 bytes iv holds the chaining value left by the block at offset 16.
        writeWord(outputWords[0], iv, 0);
        writeWord(outputWords[1], iv, 4);

        outputWords[1] = 0;
        outputWords[0] = 0;
        inputWords[1] = 0;
        inputWords[0] = 0;
        iterationWords[1] = 0;
        iterationWords[0] = 0;
        this.workingKey.finishRound();

        return length;
    }
}
