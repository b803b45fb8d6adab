/*
 * Exposes a Kuznyechik counter-mode cipher through MeshCipherCore. init keys the CTR cipher with
 * the key and an IV of half a Kuznyechik block, then attaches an ACPKM mesh object, and process
 * streams bytes through it. reset does nothing, so the keystream position survives it.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.internal.KuznyechikKey;

public class KuznyechikAcpkmCipher implements MeshCipherCore
{
    private final CtrModeBase cipher;


    public KuznyechikAcpkmCipher()
    {
        this.cipher = new CtrModeBase.CtrModeCipher(CipherFactory.createCipher("Kuznyechik"));
    }


    @Override
    public int getBlockSize()
    {
        return 8;
    }


    @Override
    public void process(final byte[] in, final int inOff, final byte[] out, final int outOff, final int len)
    {
        this.cipher.processBytes(in, inOff, out, outOff, len);
    }


    @Override
    public void init(final byte[] key, final byte[] iv)
    {
        this.cipher.init(new KuznyechikKey(key), iv, true);
        // 256 * 8 * 1024 is 2,097,152, passed as the mesh size.
        this.cipher.setMeshing(AcpkmCipherFactory.create("ACPKM-CTR-Kuznyechik", 256 * 8 * 1024));
    }


    @Override
    public void reset()
    {
    }


    @Override
    public int getKeySize()
    {
        return 32;
    }
}
