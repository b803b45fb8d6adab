/*
 * Describes GOST R 34.10-94 parameters: the p, q and a of a named or explicit public key parameter
 * set, plus digest and encryption parameter-set OIDs, a wrap OID, a UKM and a password. The main
 * constructor accepts either an OID string or a set name and resolves it to the named values. It
 * then checks whether the set is a CryptoPro one, and only CryptoPro sets get digest and
 * encryption OIDs there. Passwords are copied in and wiped when replaced or finalized.
 */
package ru.daltevan.crypto.provider;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import ru.daltevan.asn1.gost.GOST3410NamedParameters;
import org.bouncycastle.asn1.cryptopro.GOST3410ParamSetParameters;
import ru.daltevan.crypto.provider.interfaces.GOST3410Params;
import ru.daltevan.sccsp_obfuscated.CryptoParamUtils;
import ru.daltevan.util.Util;

public class GOST3410ParameterSpec implements AlgorithmParameterSpec, GOST3410Params {
	/**
	 * Starts as true. It is cleared for non-CryptoPro OIDs and recomputed by the p, q, a
	 * constructor.
	 */
	private boolean cryptoPro = true;
	private String wrapOID;
	private String publicKeyParamSetOID;
	private String digestParamSetOID;
	private char[] password;
	private String encryptionParamSetOID;
	private byte[] ukm;
	private GOST3410PublicKeyParameterSetSpec publicKeyParameters;

	public GOST3410ParameterSpec(String name) {
		this(name, null, null);
	}

	GOST3410ParameterSpec(String publicKeyParamSetOID, String digestParamSetOID) {
		this(publicKeyParamSetOID, digestParamSetOID, null);
	}

	GOST3410ParameterSpec(String publicKeyParamSetOID, String digestParamSetOID, String encryptionParamSetOID) {
		GOST3410ParamSetParameters keyParams = null;
		// The argument is first treated as a dotted OID. If that throws IllegalArgumentException,
		// it is taken as a set name and replaced by its OID, so an OID string is stored on both
		// paths.
		try {
			keyParams = GOST3410NamedParameters.getByOID(new DERObjectIdentifier(publicKeyParamSetOID));
		} catch (IllegalArgumentException e) {
			DERObjectIdentifier id = GOST3410NamedParameters.getOID(publicKeyParamSetOID);
			if (id != null) {
				publicKeyParamSetOID = id.getId();
				keyParams = GOST3410NamedParameters.getByOID(id);
			}
		}

		// Reached when neither the OID lookup nor the name lookup found parameters.
		if (keyParams == null) {
			throw new IllegalArgumentException("GOST3410 key parameters is null");
		}		

		this.publicKeyParamSetOID = publicKeyParamSetOID;
		
		if (CryptoParamUtils.isCryptoProParamSetOID(publicKeyParamSetOID)) {
			// For CryptoPro sets, a missing digest OID defaults to the CryptoPro GOST R 34.11-94
			// parameter set. For other sets, the digest and encryption OIDs passed in are dropped
			// and stay null.
			this.digestParamSetOID = digestParamSetOID != null ? digestParamSetOID : CryptoProObjectIdentifiers.gostR3411_94_CryptoProParamSet.getId();
			this.encryptionParamSetOID = encryptionParamSetOID;
		} else
			cryptoPro = false;

		publicKeyParameters = new GOST3410PublicKeyParameterSetSpec(keyParams.getP(), keyParams.getQ(), keyParams.getA());
	}
	
	public GOST3410ParameterSpec(String name, byte[] ukm) {
		// The name is converted to an OID first, so the main constructor succeeds on its direct
		// OID path.
		this(GOST3410NamedParameters.getOID(name).toString(), null, null);
		this.ukm = ukm;
	}

	public GOST3410ParameterSpec(String name, char[] pwd) {
		this(GOST3410NamedParameters.getOID(name).toString(), null, null);
		setPassword(pwd);
	}

	/**
	 * Sets no OIDs, only the flag and the p, q and a values.
	 */
	GOST3410ParameterSpec(BigInteger p, BigInteger q, BigInteger a) {
		cryptoPro = GOST3410NamedParameters.isCryptoPro(p, q, a);
		publicKeyParameters = new GOST3410PublicKeyParameterSetSpec(p, q, a);
	}

	/**
	 * Fills in the CryptoPro digest default, keeps cryptoPro at its initial true and leaves the
	 * key parameter-set OID null.
	 */
	GOST3410ParameterSpec(GOST3410PublicKeyParameterSetSpec parameters) {
		this.publicKeyParameters = parameters;
		this.digestParamSetOID = CryptoProObjectIdentifiers.gostR3411_94_CryptoProParamSet.getId();
		this.encryptionParamSetOID = null;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		Util.destroy(password);
		super.finalize();
	}
	
	public BigInteger getA() {
		return publicKeyParameters.getA();
	}

	@Override
	public String getDigestParamSetOID() {
		return digestParamSetOID;
	}

	@Override
	public String getEncryptionParamSetOID() {
		return encryptionParamSetOID;
	}

	@Override
	public String getName() {
		// Throws IllegalStateException when no public key parameters are present.
		if (publicKeyParameters == null)
			throw new IllegalStateException("GOST3410ParameterSpec not set");
		else
			return publicKeyParameters.getName();
	}

	public BigInteger getP() {
		return publicKeyParameters.getP();
	}

	public char[] getPassword() {
		return password;
	}

	@Override
	public String getPublicKeyParamSetOID() {
		return publicKeyParamSetOID;
	}

	@Override
	public GOST3410PublicKeyParameterSetSpec getPublicKeyParameters() {
		return publicKeyParameters;
	}

	public BigInteger getQ() {
		return publicKeyParameters.getQ();
	}

	public byte[] getUkm() {
		return ukm;
	}

	public String getWrapOID() {
		return wrapOID;
	}

	@Override
	public boolean isCryptoPro() {
		return cryptoPro;
	}

	/**
	 * Wipes the old copy, then stores a clone of the new password. Passing null only clears it.
	 */
	public void setPassword(char[] pwd) {
		if (password != null) {
			Util.destroy(password);
			password = null;
		}
		if (pwd != null)
			password = pwd.clone();
	}

	public void setWrapOID(String wrapOID) {
		this.wrapOID = wrapOID;
	}
}
