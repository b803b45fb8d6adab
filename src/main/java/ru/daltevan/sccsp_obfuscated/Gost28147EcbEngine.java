/*
 * Processes data as independent 8-byte blocks, using the key and S-box held by
 * Gost28147EngineBase. init or initEngine stores the direction flag, key and S-box. processEngine
 * then runs every block with the same key words and table, with no chaining between blocks. After
 * the loop, workingKey.finishRound is called once for the whole call.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.SymmetricKey;

public class Gost28147EcbEngine extends Gost28147EngineBase
{
	public Gost28147EcbEngine(){
		super();
	}

	public void 	init(
			boolean 	encrypting,
			SymmetricKey	key,
			byte[]    sbox){

		// The direction flag is held in firstBlock. The S-box comes from sbox.
		this.firstBlock = encrypting;
		this.setKey(key);
		this.setSbox(sbox);
	}

	@Override
	void 	initEngine(
			boolean 	encrypting,
			SymmetricKey	key,
			byte[]    sbox,
			byte[] uKm,
			int mode){

		// Unlike init, this also sets the mode and takes the S-box table from uKm.
		this.firstBlock = encrypting;
		this.setKey(key);
		this.setSbox(uKm);
		this.setMode(mode);
	}

	@Override
	int processEngine(
	        byte[]      in,
	        int         inOff,
	        byte[]      out,
	        int         outOff,
	        int length)
	{
	    // Only whole 8-byte blocks are accepted: 24 bytes give three blocks at offsets 0, 8 and
	    // 16, while 20 bytes throw before any output is written.
	    if (length % 8 != 0){
	        throw new IllegalArgumentException("invalid length");
	    }

	    if (inOff + length > in.length){
	        throw new IllegalArgumentException("invalid input buffer length");
	    }

	    if (outOff + length > out.length){
	        throw new IllegalArgumentException("invalid output buffer length");
	    }

	    // The table and key words are fetched once and reused for every block in this call.
	    byte[] sBox = this.getSboxTable();
	    int[] w_key = this.workingKey.getKeyWords();
	    int block_num;

	    // A true firstBlock selects decryptBlock for every block, and false selects encryptBlock.
	    if (this.firstBlock){
	    	for (block_num = 0; block_num < length/8; block_num++){
	    		Gost28147EngineBase.decryptBlock(w_key, in, inOff + block_num*8, out, outOff + block_num*8, sBox);
	    	}	
	    } else {
	    	for (block_num = 0; block_num < length/8; block_num++){
	    		Gost28147EngineBase.encryptBlock(w_key, in, inOff + block_num*8, out, outOff + block_num*8, sBox);
	    	}	
	    }	
	    
	    this.workingKey.finishRound();
	    return length;
	}
}
