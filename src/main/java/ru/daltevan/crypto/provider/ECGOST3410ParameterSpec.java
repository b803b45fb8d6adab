/*
 * Holds a GOST R 34.10 elliptic-curve parameter set, chosen by name or OID, along with optional
 * extras for key agreement and key protection: digest and encryption parameter-set OIDs, a wrap
 * OID, a PBES2 encryption algorithm OID, a password and a UKM. The public constructors turn a name
 * into an OID. The package constructor then resolves the curve through the superclass, and after
 * that the digest parameter set is derived from the name. Passwords are copied in and wiped when
 * they are replaced or when the object is finalized.
 */
package ru.daltevan.crypto.provider;

import java.math.BigInteger;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import ru.daltevan.asn1.gost.ECGOST3410NamedParameters;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import ru.daltevan.crypto.ecgost3410.ECDomainParameters;
import ru.daltevan.crypto.ecgost3410.ECPoint;
import ru.daltevan.crypto.ecgost3410.ECurve;
import ru.daltevan.sccsp_obfuscated.CryptoParamUtils;
import ru.daltevan.util.Util;

public class ECGOST3410ParameterSpec
	extends ECParameterSpec
{
	private String	wrapOID;
	private String	pbes2EncryptionAlgorithmOID;
	private char[]	password;
	private String	name;
	private String	publicKeyParamSetOID;
	private String	digestParamSetOID;
	private String	encryptionParamSetOID;
	private byte[]	ukm;

	public ECGOST3410ParameterSpec(
		String name)
	{
		// The digest OID passed here is null and fixDigestParamSet fills it in afterwards, so
		// these two calls must stay in this order.
		this(ECGOST3410NamedParameters.getOID(name).toString(),null,null);
		fixDigestParamSet(name);
	}

	ECGOST3410ParameterSpec(
		String publicKeyParamSetOID,
		String digestParamSetOID,
		String encryptionParamSetOID)
    {
        // The OID is mapped back to a curve name for the superclass, which builds the domain
        // parameters from it. A null result there is reported as an unknown name or OID.
        super(ECGOST3410NamedParameters.getName(new DERObjectIdentifier(publicKeyParamSetOID)));
        if (this.ecDomainParameters == null)
        {
            throw new IllegalArgumentException("no key parameter set for passed in name/OID");
        }
        else
        {
            this.name = this.ecDomainParameters.getName();
            this.publicKeyParamSetOID = publicKeyParamSetOID;
            this.digestParamSetOID = digestParamSetOID;
            this.encryptionParamSetOID = encryptionParamSetOID;
            // The inherited cryptoPro flag starts as true. It is cleared when either check reports
            // the OID as a non-CryptoPro key parameter set or curve.
            if(CryptoParamUtils.isNonCryptoProKeyParamSetOID(publicKeyParamSetOID) || CryptoParamUtils.isNonCryptoProCurveOID(publicKeyParamSetOID))
                cryptoPro = false;
        }
    }

	/**
	 * Explicit-curve constructor: all OIDs stay null, and the superclass sets cryptoPro from the
	 * domain parameters.
	 */
	ECGOST3410ParameterSpec(
		String name,
		ECurve curve,
		ECPoint g,
		BigInteger n,
		BigInteger h)
	{
		super(curve,g,n,h);

		this.name = name;
	}
	
	public ECGOST3410ParameterSpec(String name, byte[] aUkm)
	{
		this(ECGOST3410NamedParameters.getOID(name).toString(),null,null);
		fixDigestParamSet(name);
		// The UKM is cloned, so later changes to the caller's array do not reach this spec. A null
		// UKM leaves the field null.
		if (aUkm != null)
			this.ukm = aUkm.clone();
	}
	
	public ECGOST3410ParameterSpec(String name, char[] pwd)
	{
		this(ECGOST3410NamedParameters.getOID(name).toString(),null,null);
		fixDigestParamSet(name);
		setPassword(pwd);
	}
	
	/**
	 * Chooses the digest parameter set from substrings of the name: "CP-" gives the CryptoPro GOST
	 * R 34.11-94 set, and "-256-" or "-512-" give the 2012 digests. For example, a name containing
	 * "-512-" but not "CP-" gets the 512-bit OID. Names containing "TC26" skip every test and
	 * leave oid null, which clears digestParamSetOID. Other names with no match return early and
	 * keep the current value.
	 */
	private void fixDigestParamSet(String name)
	{
		DERObjectIdentifier oid = null;
		if (!name.contains("TC26"))
			if (name.contains("CP-"))
				oid = CryptoProObjectIdentifiers.gostR3411_94_CryptoProParamSet;
			else if (name.contains("-256-"))
				oid = TC26ObjectIdentifiers.tc26_gost3411_2012_256;
			else if (name.contains("-512-"))
				oid = TC26ObjectIdentifiers.tc26_gost3411_2012_512;
			else
				return;
		digestParamSetOID = (oid == null?null:oid.getId());
	}
	
	/**
	 * Wipes the stored password copy when the object is collected.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		Util.destroy(password);
		super.finalize();
	}
	
	public String getDigestParamSetOID()
	{
		return digestParamSetOID;
	}
	
	public byte[] getEncodedBasePoint()
	{
		return ecDomainParameters.getGenerator().encode(false);
	}
	
	public String getEncryptionParamSetOID()
	{
		return encryptionParamSetOID;
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	public char[] getPassword()
	{
		return password;
	}
	
	public String getPbes2EncryptionAlgorithmOID()
	{
		return pbes2EncryptionAlgorithmOID;
	}
	
	public String getPublicKeyParamSetOID()
	{
		return publicKeyParamSetOID;
	}
	
	public byte[] getUkm()
	{
		return ukm;
	}
	
	public String getWrapOID()
	{
		return wrapOID;
	}
	
	public void setDigestParamSetOID(String digestParamSetOID)
	{
		this.digestParamSetOID = digestParamSetOID;
	}
	
	/**
	 * Wipes and drops any earlier password before storing a clone of the new one. Passing null
	 * only clears it.
	 */
	public void setPassword(char[] pwd)
	{
		if (password != null)
		{
			Util.destroy(password);
			password = null;
		}
		if (pwd != null)
			password = pwd.clone();
	}
	
	public void setPbes2EncryptionAlgorithmOID(String pbes2EncryptionAlgorithmOID)
	{
		this.pbes2EncryptionAlgorithmOID = pbes2EncryptionAlgorithmOID;
	}
	
	public void setWrapOID(String wrapOID)
	{
		this.wrapOID = wrapOID;
	}	
}
