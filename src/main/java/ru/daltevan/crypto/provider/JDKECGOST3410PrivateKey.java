/*
 * Holds a GOST R 34.10 elliptic-curve private key as opaque key bytes, together with its curve
 * parameter spec and an algorithm name. The package constructors build it from key parameters,
 * from a PKCS#8 PrivateKeyInfo, or from a private key spec. getEncoded writes it back as PKCS#8,
 * encrypted with a password if the spec carries one. changePSE decrypts the bytes under one
 * private store and re-encrypts them under another, and getPublicKey derives the matching public
 * key from the same bytes and spec. Decoding and encoding share the static name/OID tables.
 */
package ru.daltevan.crypto.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import ru.daltevan.asn1.gost.CryptoProObjectIdentifiers;
import ru.daltevan.asn1.gost.ECGOST3410NamedParameters;
import ru.daltevan.asn1.gost.ECGOST3410PublicKeyAlgParameters;
import ru.daltevan.asn1.gost.GOST3410OpaquePrivateKey;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.crypto.ecgost3410.ECDomainParameters;
import ru.daltevan.crypto.ecgost3410.ECGost3410;
import ru.daltevan.crypto.params.ECGOST3410PrivateKeyParameters;
import ru.daltevan.crypto.provider.interfaces.ECGOST3410PrivateKey;
import ru.daltevan.crypto.provider.interfaces.ECPointEncoder;
import ru.daltevan.crypto.provider.interfaces.PKCS12BagAttributeCarrier;
import ru.daltevan.crypto.pse.util.PrivateStoreEnvironment;
import ru.daltevan.sccsp_obfuscated.EcParameters;
import ru.daltevan.sccsp_obfuscated.GOST3410AlgorithmParameters;
import ru.daltevan.util.Util;

public class JDKECGOST3410PrivateKey
    implements ECGOST3410PrivateKey, PKCS12BagAttributeCarrier, ECPointEncoder
{
    /**
     * Two-way tables between algorithm names and OIDs, filled once at class load. The DalteVan
     * 2001 OID is in neither table, so decoding and getAlgorithmObjectIdentifier handle it
     * separately.
     */
    private static final Map<String, DERObjectIdentifier> oidByName = new HashMap<String, DERObjectIdentifier>();
    private static final Map<DERObjectIdentifier, String> nameByOid = new HashMap<DERObjectIdentifier, String>();
    
    static {
	oidByName.put("ECGOST3410", CryptoProObjectIdentifiers.gostR3410_2001);
	oidByName.put("GOSTR3410-2012-256", TC26ObjectIdentifiers.tc26_gost3410_2012_256);
	oidByName.put("GOSTR3410-2012-512", TC26ObjectIdentifiers.tc26_gost3410_2012_512);
	nameByOid.put(CryptoProObjectIdentifiers.gostR3410_2001, "ECGOST3410");
	nameByOid.put(TC26ObjectIdentifiers.tc26_gost3410_2012_256, "GOSTR3410-2012-256");
	nameByOid.put(TC26ObjectIdentifiers.tc26_gost3410_2012_512, "GOSTR3410-2012-512");
	
    }

	/**
	 * Алгоритм ключа
	 */
	private String algorithm = "GOSTR3410-2012-256";
	
	/**
	 * Written only by setPointFormat.
	 */
	private boolean compressed = false;

	private ECParameterSpec spec;

	private byte[] privateKeyBytes;
	
	/**
	 * Leaves spec and the key bytes null, so getEncoded throws IllegalArgumentException because
	 * null fails its instanceof check.
	 */
	public JDKECGOST3410PrivateKey()
	{
	}

	JDKECGOST3410PrivateKey(
			String algorithm,
			ECGOST3410PrivateKeyParameters params,
			ECParameterSpec          spec)
	{
		ECDomainParameters    dp = params.getDomainParameters();

		this.algorithm = algorithm;
		this.privateKeyBytes = params.getPrivateKey();

		// Without a supplied spec, a plain ECParameterSpec is built from the domain parameters.
		// getEncoded accepts only an ECGOST3410ParameterSpec, so such a key cannot be encoded.
		if (spec == null)
		{
			this.spec = new ECParameterSpec(
					dp.getCurve(), dp.getGenerator(), dp.getOrder(), dp.getCofactor());
		}
		else
		{
			this.spec = spec;
		}
	}

	JDKECGOST3410PrivateKey(
			PrivateKeyInfo info)
	{
		String named = null;
		ECGOST3410PublicKeyAlgParameters params;

		// parameters may be a sequence, a named parameter set OID or explicit curve parameters
		try
		{
			// First form: the parameters are a sequence of parameter-set OIDs. A non-sequence
			// makes the cast throw ClassCastException, which leads to the fallbacks below. Any
			// other failure here propagates to the caller.
			params = new ECGOST3410PublicKeyAlgParameters((ASN1Sequence)info.getAlgorithmId().getParameters());
			spec = new ECGOST3410ParameterSpec(params.getPublicKeyParamSet().getId(), 
					params.getDigestParamSet() != null ? params.getDigestParamSet().getId() : null, 
					params.getEncryptionParamSet() != null ? params.getEncryptionParamSet().getId() : null);
			algorithm = nameByOid.get(info.getAlgorithmId().getObjectId());
			
		}
		catch (ClassCastException e)
		{
			// The name is chosen from the key OID. The DalteVan OID gives "ECGOST3410", an OID in
			// nameByOid gives its name, and any other OID keeps the field's default.
			DERObjectIdentifier keyOid = info.getAlgorithmId().getObjectId();
			if (DalteVanObjectIdentifiers.gostR3410_2001.equals(keyOid)) {
				algorithm = "ECGOST3410";
			} else if (nameByOid.containsKey(keyOid)) {
				algorithm = nameByOid.get(keyOid);
			}
			try { 
				// Second form: the parameters are a bare OID naming the public key parameter set,
				// with no digest or encryption set.
				params = new ECGOST3410PublicKeyAlgParameters((DERObjectIdentifier)info.getAlgorithmId().getParameters());
				spec = new ECGOST3410ParameterSpec(params.getPublicKeyParamSet().getId());
			} catch (Exception e1) {
				try {
					// Third form: an explicit curve wrapped in GOST3410AlgorithmParameters. The
					// curve is looked up among the named sets, so a match supplies its name and
					// otherwise the name stays null.
					GOST3410AlgorithmParameters gostParams = new GOST3410AlgorithmParameters((DERObject)info.getAlgorithmId().getParameters());
					EcParameters ecP = new EcParameters((ASN1Sequence)gostParams.getParameters());
					ECDomainParameters
						dp = new ECDomainParameters(
									ecP.getCurve(),
									ecP.getBasePoint(),
									ecP.getOrder(),
									ecP.getCofactor());
					
					ECDomainParameters namedDp = ECGOST3410NamedParameters.getByParameters(dp);
					named = namedDp != null ? namedDp.getName() : named;
		
					spec = new ECGOST3410ParameterSpec(named, dp.getCurve(), dp.getGenerator(), dp.getOrder(), dp.getCofactor());
				} catch (Exception ex) {
					throw new IllegalArgumentException("invalid private key encoding",ex);
				}
			}
		}

		// The byte length comes from the order size. A 256-bit order gives (256+7)/8 = 32 bytes,
		// and a 255-bit order also gives 32.
		this.privateKeyBytes = new GOST3410OpaquePrivateKey((ASN1Object)info.getPrivateKey())
				.getBytes((spec.getOrder().bitLength() + 7) / 8);
	}

	JDKECGOST3410PrivateKey(
			ECGOST3410PrivateKeySpec spec)
	{
		if (spec == null) {
			throw new IllegalArgumentException("ECGOST3410 private key spec is null");
		}
		// A null algorithm in the spec keeps the default name.
		if (spec.getAlgorithm() != null) {
			this.algorithm = spec.getAlgorithm();
		}
		this.privateKeyBytes = spec.getOpaquePrivateKey();
		this.spec = spec.getParams();
	}

	/** Переносит закрытый ключ в другой PSE.
	 *  Для этого производиться расшифрование закрытого ключа и
	 *  зашифрование в новой PSE. Процедура сохранения на диск не производится!
	 *  
	 *  @param oldPse Старое хранилище закрытых ключей
	 *  @param newPse Хранилище, в котором будет сохранен закрытый ключ
	 */
	public void changePSE(PrivateStoreEnvironment oldPse, PrivateStoreEnvironment newPse) {
		// Builds a one-byte header followed by the opaque bytes for decryptPrivateKey. The header
		// is 0x20 or 0x40 for the two 2012 names and otherwise the stored length; for example,
		// "ECGOST3410" with 32 stored bytes gets 32.
		byte[] pkey = new byte[privateKeyBytes.length+1];

		if (algorithm.equals("GOSTR3410-2012-256")) {
			pkey[0] = 0x20;
		} else if (algorithm.equals("GOSTR3410-2012-512")) { 
			pkey[0] = 0x40;

		} else {
			pkey[0] = (byte) privateKeyBytes.length;
		}
			
		System.arraycopy(privateKeyBytes, 0, pkey, 1, privateKeyBytes.length);
		
		BigInteger bi = oldPse.getPSE().decryptPrivateKey(pkey, false);
		// The old array is wiped once decrypted and then replaced, so arrays returned earlier by
		// getD no longer hold this key. The plain value is wiped after re-encryption, and nothing
		// is written to disk.
		Util.destroy(privateKeyBytes);
		privateKeyBytes = newPse.getPSE().encryptPrivateKey(bi);
		Util.destroy(bi);
	}

	@Override
	public String getAlgorithm()
	{
		return algorithm;
	}
	
	
	/**
	 * Returns null when spec is not an ECGOST3410ParameterSpec or the name is not in oidByName.
	 * "ECGOST3410" maps to the CryptoPro or the DalteVan OID depending on the spec.
	 */
	public DERObjectIdentifier getAlgorithmObjectIdentifier()
	{
		if (spec instanceof ECGOST3410ParameterSpec) {
			ECGOST3410ParameterSpec ecSpec = (ECGOST3410ParameterSpec) spec;
			if (algorithm.equals("ECGOST3410")) {
				if (ecSpec.isCryptoPro()) {
					return CryptoProObjectIdentifiers.gostR3410_2001;
				} else {
					return DalteVanObjectIdentifiers.gostR3410_2001;
				}
			} else {
				return oidByName.get(algorithm);
			}
		} else {
			return null;
		}
	}

	@Override
	public String getFormat()
	{
		return "PKCS#8";
	}

	@Override
	public byte[] getEncoded()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DEROutputStream dos = new DEROutputStream(bos);

		GOST3410OpaquePrivateKey d = new GOST3410OpaquePrivateKey(getD());
		
		PrivateKeyInfo info;
		AlgorithmIdentifier ai;
		
		if (!(spec instanceof ECGOST3410ParameterSpec)) {
			throw new IllegalArgumentException("invalid encoding of ECGOST private key");
		}
		ECGOST3410ParameterSpec egost = (ECGOST3410ParameterSpec) spec;
		// The CryptoPro form writes parameter set OIDs. The other form writes the explicit curve
		// under the DalteVan OID.
		if (egost.isCryptoPro())  {
			// Null here means the name is not in oidByName, and it is reported as a
			// RuntimeException.
			DERObjectIdentifier algOID = getAlgorithmObjectIdentifier();
			if (algOID == null) {
				throw new RuntimeException("unknown private key algorithm: " + algorithm);
			}
			
			ASN1Encodable publicKeyParams = new ECGOST3410PublicKeyAlgParameters(
					new DERObjectIdentifier(egost.getPublicKeyParamSetOID()),
					egost.getDigestParamSetOID() != null ? new DERObjectIdentifier(egost.getDigestParamSetOID()) : null,
					egost.getEncryptionParamSetOID() != null ? new DERObjectIdentifier(egost.getEncryptionParamSetOID()) : null);
			ai = new AlgorithmIdentifier(algOID, publicKeyParams.getDERObject());
			info = new PrivateKeyInfo(ai, d.toASN1Object());
		} else {
			// This branch always writes the DalteVan OID, whatever the algorithm name is.
			ASN1Encodable keyParams = new EcParameters(egost.getCurve(), egost.getBase(), egost.getOrder(), egost.getCofactor());
			info = new PrivateKeyInfo(new AlgorithmIdentifier(DalteVanObjectIdentifiers.gostR3410_2001, keyParams.getDERObject()), d.toASN1Object());
		}
		
		if (egost.getPassword() != null) {
			// The count is 2048, or 2000 for the TC26 OIDs. Only the CryptoPro branch can write
			// those OIDs, so explicit-curve keys get 2048. Only the default branch below uses this
			// count.
			int iterationCount = 2048;
			if ((info.getAlgorithmId().getObjectId().equals(TC26ObjectIdentifiers.tc26_gost3410_2012_256))||
			    (info.getAlgorithmId().getObjectId().equals(TC26ObjectIdentifiers.tc26_gost3410_2012_512))) {
				iterationCount = 2000;
			}
			EncryptedPrivateKeyInfo encInfo;
			if (egost.getPbes2EncryptionAlgorithmOID()== null) {
				encInfo = PrivateKeyEncryptor.encrypt(info, egost.getPassword(), 8, iterationCount);
			} else if (egost.getPbes2EncryptionAlgorithmOID().equals(CryptoProObjectIdentifiers.gost28147_cfb.getId())) {
				// The GOST 28147 CFB and Kuznyechik branches pass a fixed 2000. Kuznyechik also
				// takes its randomness from the spec.
				encInfo = PrivateKeyEncryptor.encryptGost28147Cfb(info, egost.getPassword(), 32, 2000);
			} else if (egost.getPbes2EncryptionAlgorithmOID().equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm.getId())) {
				encInfo = PrivateKeyEncryptor.encryptKuznyechik(info, egost.getPassword(), 32, 2000, egost.getRandom());
				
			} else {
				// Any other PBES2 OID is rejected before anything is written.
				throw new IllegalArgumentException("unknown or unsupported PBES2 algorithm: " + egost.getPbes2EncryptionAlgorithmOID());
			}
				
				
			try {
				dos.writeObject(encInfo);
			} catch (IOException e) {
				throw new RuntimeException("error encoding encrypted EC private key", e);
			}
			
		} else {
			try {
				dos.writeObject(info);
			} catch (IOException e) {
				throw new RuntimeException("error encoding EC private key", e);
			}
		}
		return bos.toByteArray();
	}

	@Override
	public byte[] getD()
	{
		// Returns the internal array without copying, so a caller that changes it changes the key.
		return privateKeyBytes;
	}

	@Override
	public ECParameterSpec getParameters()
	{
		return spec;
	}

	@Override
	public void setBagAttribute(
			DERObjectIdentifier oid,
			DEREncodable        attribute)
	{
		// Each call appends the OID to the vector, even one already present. The key enumeration
		// can therefore repeat an OID while the table holds only its last value. Hashtable throws
		// NullPointerException on a null key or value.
		bagAttributes.put(oid, attribute);
        bagAttributeKeys.addElement(oid);
	}

   @Override
   public DEREncodable getBagAttribute(
        DERObjectIdentifier     oid)
   {
        return (DEREncodable)bagAttributes.get(oid);
   }

   @Override
   public Enumeration getBagAttributeKeys()
   {
       return bagAttributeKeys.elements();
   }

	/**
	 * Set up for every constructor, because field initializers run before constructor bodies.
	 */
	private Hashtable       bagAttributes = new Hashtable();
    private Vector          bagAttributeKeys = new Vector();

    public PublicKey getPublicKey(SecureRandom random) {
    	// The key bytes must be set before derivePublicKey. The result shares this key's algorithm
    	// name and spec. A null spec, as left by the no-argument constructor, throws
    	// NullPointerException here.
    	ECGost3410 inst = new ECGost3410(spec.getECDomainParameters(), random);
    	inst.setOpaquePrivateKey(privateKeyBytes);
		inst.derivePublicKey();
		return new JDKECGOST3410PublicKey(algorithm, inst.getPublicKey(), spec);
    }
	
	public void setPointFormat(String style)
	{
		// Any style other than exactly "UNCOMPRESSED", including null, sets compressed to true.
		compressed = !("UNCOMPRESSED".equals(style));
	}
	
}
