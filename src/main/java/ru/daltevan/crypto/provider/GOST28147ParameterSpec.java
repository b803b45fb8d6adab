/*
 * Describes GOST 28147-89 cipher parameters: an S-box found by name, an optional 8-byte IV and a
 * key-meshing mode that is on by default. The S-box is resolved once in the base constructor, and
 * the other constructors set the IV and meshing mode afterwards.
 */
package ru.daltevan.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

import ru.daltevan.sccsp_obfuscated.Gost28147EngineBase;
import ru.daltevan.sccsp_obfuscated.SBoxes;

public class GOST28147ParameterSpec implements AlgorithmParameterSpec {
	private byte[] iv;
	private int meshingMode;
	private byte[] sbox;
	private String sboxName;

	/**
	 * These are the only named modes; setMeshingMode stores any int without checking it.
	 */
	public final static int MESH_MODE_OFF = 0;
	public final static int MESH_MODE_ON = 3;

	public GOST28147ParameterSpec(String sboxName) {
		meshingMode = MESH_MODE_ON;
		this.sboxName = sboxName;
		// The Gost28147EngineBase table is tried first, and an IllegalArgumentException falls back to
		// SBoxes. Failures from SBoxes propagate.
		try {
			sbox = Gost28147EngineBase.lookupSbox(sboxName);
		} catch (IllegalArgumentException e) {
			sbox = SBoxes.getSBox(sboxName);
		}
	}

	public GOST28147ParameterSpec(String sboxName, byte[] iv) {
		this(sboxName);
		setIV(iv);
	}
	
	public GOST28147ParameterSpec(String sboxName, byte[] iv, int meshingMode) {
		this(sboxName);
		setIV(iv);
		setMeshingMode(meshingMode);
	}

	/**
	 * Returns a copy, so callers cannot change the stored IV.
	 */
	public byte[] getIV() {
		if (iv == null)
			return null;
		else {
			byte[] r = new byte[iv.length];
			System.arraycopy(iv, 0, r, 0, iv.length);
			return r;
		} 
	}

	public int getMeshingMode() {
	    return meshingMode;	
	}
	
	public byte[] getSbox() {
		return sbox;
	}

	public String getSboxName() {
		return sboxName;
	}

	/**
	 * The stored IV is always 8 bytes long. Longer input is cut to its first 8 bytes, and shorter
	 * input is zero-padded, so 5 bytes become those 5 bytes followed by 3 zeros. Null clears the
	 * IV.
	 */
	public final void setIV(byte[] iv) {
		this.iv = null;
		if (iv != null) {
			this.iv = new byte[8];
			System.arraycopy(iv, 0, this.iv, 0, Math.min(8, iv.length));
		}
	}
	
	public final void setMeshingMode(int meshingMode) {
		this.meshingMode = meshingMode;
	}
}
