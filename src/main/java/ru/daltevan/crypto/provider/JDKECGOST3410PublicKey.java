/*
 * Holds a GOST R 34.10 elliptic-curve public key as a point plus curve parameters, and converts it
 * to and from an X.509 SubjectPublicKeyInfo. Parsing picks one of two layouts from the algorithm
 * OID: the CryptoPro layout of little-endian X and Y with parameter-set OIDs, or a point encoding
 * that the curve decodes, with named, explicit or NULL curve parameters. getEncoded,
 * getSubjectPublicKey and toString each branch on whether the ECGOST3410ParameterSpec is CryptoPro
 * and rebuild the matching raw key bytes. The two static maps tie algorithm names to OIDs in both
 * directions and are shared by parsing and getAlgorithmObjectIdentifier.
 */
package ru.daltevan.crypto.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import ru.daltevan.asn1.gost.ECGOST3410NamedParameters;
import ru.daltevan.asn1.gost.ECGOST3410PublicKeyAlgParameters;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ru.daltevan.crypto.ecgost3410.ECDomainParameters;
import ru.daltevan.crypto.ecgost3410.ECFieldElement;
import ru.daltevan.crypto.ecgost3410.ECPoint;
import ru.daltevan.crypto.ecgost3410.ECurve;
import ru.daltevan.crypto.params.ECGOST3410PublicKeyParameters;
import ru.daltevan.crypto.provider.interfaces.ECGOST3410PublicKey;
import ru.daltevan.crypto.provider.interfaces.ECPointEncoder;
import ru.daltevan.sccsp_obfuscated.EcParameters;
import ru.daltevan.util.Dump;
import ru.daltevan.util.Util;

public class JDKECGOST3410PublicKey
    implements ECGOST3410PublicKey, ECPointEncoder
{
    /**
     * Maps each of the three known algorithm OIDs to its name; only OIDs present here send X.509
     * parsing down the CryptoPro path.
     */
    static final private Map<DERObjectIdentifier,String> oidToName = new HashMap();
    /**
     * Inverse of oidToName, used by getAlgorithmObjectIdentifier for every name except ECGOST3410.
     */
    static final private Map<String,DERObjectIdentifier> nameToOid = new HashMap();
    static {
        DERObjectIdentifier oid = CryptoProObjectIdentifiers.gostR3410_2001;
        oidToName.put(oid, "ECGOST3410");
        oid = TC26ObjectIdentifiers.tc26_gost3410_2012_256;
        oidToName.put(oid, "GOSTR3410-2012-256");
        oid = TC26ObjectIdentifiers.tc26_gost3410_2012_512;
        oidToName.put(oid, "GOSTR3410-2012-512");
        
        oid = CryptoProObjectIdentifiers.gostR3410_2001;
        nameToOid.put("ECGOST3410", oid);
        oid = TC26ObjectIdentifiers.tc26_gost3410_2012_256;
        nameToOid.put("GOSTR3410-2012-256", oid);
        oid = TC26ObjectIdentifiers.tc26_gost3410_2012_512;
        nameToOid.put("GOSTR3410-2012-512", oid);
    }

    /**
     * Default name kept by constructors that don't set one, including the X.509 constructor when
     * the OID is not in oidToName.
     */
    private String algorithm = "ECGOST3410";
    private boolean compressed = false;
    /**
     * Set by the CryptoPro parsing path and replaced on each CryptoPro getEncoded call; null
     * otherwise.
     */
    private ECGOST3410PublicKeyAlgParameters algParams;
    private ECPoint publicKey;
    /**
     * When set through setAlgorithmParameters, it replaces the parameter-set structure that
     * getEncoded would build for a named, non-CryptoPro spec.
     */
    private DEREncodable algorithmParameters = null;
    /**
     * Declared as Object but read back through casts to ECParameterSpec or
     * ECGOST3410ParameterSpec; getEncoded and getSubjectPublicKey accept only the latter.
     */
    private Object params;

    JDKECGOST3410PublicKey(
        String           algorithm,
        ECPoint       publicKey,
        ECParameterSpec  params)
    {
        this.algorithm = algorithm;
        this.publicKey = publicKey;
        this.params = params;
    }

    JDKECGOST3410PublicKey(
        String           algorithm,
        ECGOST3410PublicKeyParameters  params,
        ECParameterSpec  spec)
    {
        if (params == null)
        {
            throw new IllegalArgumentException(algorithm + " public key parameters is null");
        }

        this.algorithm = algorithm;

        ECDomainParameters        s = params.getDomainParameters();
        this.publicKey = params.getPublicPoint();

        // Without a caller-supplied spec, a plain ECParameterSpec is built from the domain
        // parameters' curve, generator, order and cofactor.
        if (spec == null)
        {
            this.params = new ECParameterSpec(s.getCurve(), s.getGenerator(), s.getOrder(), s.getCofactor());
        }
        else
        {
            this.params = spec;
        }
    }

    JDKECGOST3410PublicKey(
        String           algorithm,
        ECGOST3410PublicKeySpec spec)
    {
        if (spec == null)
        {
            throw new IllegalArgumentException(algorithm + " public key spec is null");
        }

        this.algorithm = algorithm;
        this.publicKey = spec.getPublicKey();
        this.params    = spec.getParams();
    }

    /**
     * construct a public key from the passed in X.509 key info.
     *
     * @throws IllegalArgumentException if the keyInfo is not representing an EC PublicKey.
     */
    public JDKECGOST3410PublicKey(SubjectPublicKeyInfo info)
    {
        DERBitString bits;

        // A known OID means the CryptoPro layout: the key bits hold a DER OCTET STRING of
        // little-endian X then Y, and the algorithm parameters are a sequence of parameter-set
        // OIDs, where the digest and encryption sets may be absent and become null.
        if (oidToName.containsKey(info.getAlgorithmId().getObjectId()))
        {
            bits = info.getPublicKeyData();

            algorithm = oidToName.get(info.getAlgorithmId().getObjectId());

            try {
                ASN1OctetString  doStr = (ASN1OctetString)new ASN1InputStream(bits.getBytes()).readObject();
                ASN1Sequence     seq = (ASN1Sequence)info.getAlgorithmId().getParameters();
                algParams = new ECGOST3410PublicKeyAlgParameters(seq);
                params = new ECGOST3410ParameterSpec(
                        algParams.getPublicKeyParamSet().getId(),                                     
                        algParams.getDigestParamSet() != null ? algParams.getDigestParamSet().getId():null,
                        algParams.getEncryptionParamSet() != null ? algParams.getEncryptionParamSet().getId():null);

                // data is little endian, we need big-endian to construct the point
                byte[] dataX = new byte[(((ECGOST3410ParameterSpec)params).getCurve().getQ().bitLength() + 7)/8];
                byte[] dataY = new byte[dataX.length];
                byte[] data = doStr.getOctets();
                // Each coordinate takes ceil(bitLength(Q)/8) bytes; for a 256-bit Q that is 32, so
                // at least 64 octets are needed, and any octets past them are ignored.
                if (data == null || data.length < 2*dataX.length) {
                    throw new IllegalArgumentException("error recovering public key");
                }
                // Reverses each half into big-endian order: with 32-byte coordinates, dataX[i] =
                // data[31-i] reads octets 0..31 back to front and dataY[i] = data[63-i] does the
                // same for octets 32..63.
                for (int i=0; i!= dataX.length; i++) {
                    dataX[i] = data[dataX.length-1-i];
                }
                for (int i=0; i!= dataY.length; i++) {
                    dataY[i] = data[2*dataX.length-1-i];
                }

                ECurve cub = ((ECGOST3410ParameterSpec)params).getCurve();
                
                // The point comes from the base point's getInstance with both coordinates as field
                // elements mod Q; the signum-1 BigIntegers keep a high first byte from being read
                // as negative.
                this.publicKey = ((ECGOST3410ParameterSpec)params).getBase().getInstance(
                    new ECFieldElement(cub.getQ(),
                                       new BigInteger(1,dataX)),
                    new ECFieldElement(cub.getQ(),
                                       new BigInteger(1, dataY))
                    );
                        
            } catch (IOException ex) {
                throw new IllegalArgumentException("error recovering public key");
            }

        } else {
            // Any other OID lands here; algorithm keeps its default name, and the ASN.1 type of
            // the parameters chooses how the curve is found.
            DERObject p = (DERObject)info.getAlgorithmId().getParameters();

            ECurve ecCurve = null;
            if (p instanceof DERObjectIdentifier)
            {
                DERObjectIdentifier oid = (DERObjectIdentifier)p;
                // An OID parameter is passed to the spec by its dotted string as a named curve,
                // with no digest or encryption set.
                params = new ECGOST3410ParameterSpec(oid.toString(), null, null);

                ecCurve = ((ECParameterSpec)params).getCurve();
            } else if (p instanceof DERSequence) {
                // explicit curve parameters
                EcParameters ecP = new EcParameters((ASN1Sequence) p);

                ecCurve = ecP.getCurve();
            
                ECDomainParameters ecDp = new ECDomainParameters(ecP.getCurve(),ecP.getBasePoint(),ecP.getOrder(),ecP.getCofactor());

                // Explicit parameters are matched against the known named sets; a match gives the
                // spec that set's name, and no match gives a null name.
                ECDomainParameters namedParams = ECGOST3410NamedParameters.getByParameters(ecDp);
		String curveOid = (namedParams!=null)? namedParams.getName():null;
                
                params = new ECGOST3410ParameterSpec(
                            curveOid,
                            ecDp.getCurve(),
                            ecDp.getGenerator(), ecDp.getOrder(), ecDp.getCofactor() );
                

            } else if(p instanceof DERNull) {
                // A NULL parameter selects the spec named SECP256R1.
                params = new ECGOST3410ParameterSpec("SECP256R1");

                ecCurve = ((ECParameterSpec)params).getCurve();
            } else {
                throw new IllegalArgumentException("invalid public key encoding");      
            }

            bits = info.getPublicKeyData();       
            byte[] data = bits.getBytes();

            DEROctetString key = new DEROctetString(bits);

            try {
                ByteArrayInputStream ii = new ByteArrayInputStream(data);
                ASN1OctetString doStr = (ASN1OctetString)new ASN1InputStream(ii).readObject();
                // The key bits again hold a DER OCTET STRING, whose content is the point encoding
                // passed to the curve's decodePoint.
                this.publicKey = ecCurve.decodePoint(doStr.getOctets());
            } catch (IOException ex) {
                throw new IllegalArgumentException("error recovering public key");
            }

        }        
    }

    /**
     * Leaves algorithm at its default of ECGOST3410.
     */
    JDKECGOST3410PublicKey(
            ECPoint           publicKey,
            ECParameterSpec   params)
    {
        this.publicKey = publicKey;
        this.params = params;
    }

    private String getAlgorithmOid()
    {
        DERObjectIdentifier oid = getAlgorithmObjectIdentifier();
        return oid!=null ?
                oid.getId():null;
    }
    public String getAlgorithm()
    {
        return this.algorithm;
    }

    /**
     * Returns null when params is not an ECGOST3410ParameterSpec or the name is not in nameToOid.
     * For ECGOST3410 the OID follows the spec: the CryptoPro OID for CryptoPro specs, the DalteVan
     * OID otherwise.
     */
    public DERObjectIdentifier getAlgorithmObjectIdentifier() {
        if (params instanceof ECGOST3410ParameterSpec) {
            if (algorithm.equals("ECGOST3410")) {                
                return ((ECGOST3410ParameterSpec)params).isCryptoPro()?
                        CryptoProObjectIdentifiers.gostR3410_2001:
                        DalteVanObjectIdentifiers.gostR3410_2001;                
            } else {
                return nameToOid.get(algorithm);
            }
        }
        return null;
    }

    /**
     * Holds what the X.509 constructor or the last CryptoPro getEncoded call stored; null
     * otherwise.
     */
    public ECGOST3410PublicKeyAlgParameters getECGOST3410PublicKeyAlgParameters() {
        return algParams;
    }

    public String getFormat()
    {
        return "X.509";
    }

    /**
     * Three encodings exist. CryptoPro gives little-endian X||Y with parameter-set OIDs. A named
     * parameter set gives an uncompressed point with the DalteVan OID. Otherwise the output is an
     * uncompressed point with explicit curve parameters.
     */
    public byte[] getEncoded()
    {
        SubjectPublicKeyInfo info;
        AlgorithmIdentifier algId;
        ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
        DEROutputStream         dOut = new DEROutputStream(bOut);

        // Each branch below needs the CryptoPro flag or parameter-set OIDs that only an
        // ECGOST3410ParameterSpec carries, so any other spec gets a RuntimeException.
        if (!(params instanceof ECGOST3410ParameterSpec))
            throw new RuntimeException("invalid key spec for " + algorithm + " public key");

        ECGOST3410ParameterSpec spec = (ECGOST3410ParameterSpec)params;

        byte[] rawPublicKey;
        if (spec.isCryptoPro()) {
            BigInteger x = this.publicKey.getX().toBigInteger();
            BigInteger y = this.publicKey.getY().toBigInteger();

            // Both coordinates go into fixed-size slots sized from the group order: a 256-bit
            // order gives nBytes = 32 and a 64-byte buffer.
            int nBytes = (spec.getOrder().bitLength() + 7) / 8;
            rawPublicKey = new byte[nBytes*2];
            byte[] xBytes = x.toByteArray();
            byte[] yBytes = y.toByteArray();

            // Checked before any bytes are built, so an unknown name fails with a RuntimeException
            // and no key is encoded without an algorithm OID.
            DERObjectIdentifier algOID = getAlgorithmObjectIdentifier();
            if (algOID==null) {
                throw new RuntimeException("unknown public key algorithm: " + algorithm);
            }
            // toByteArray adds a zero sign byte when the top bit is set, so a 33-byte array
            // starting with 0 is copied without it; shorter values are right-aligned, e.g. 31
            // bytes land at offset 1 and leave byte 0 zero. Y fills the first slot and X the
            // second, so once Util.invert turns the buffer little-endian, X comes first.
            if (yBytes.length == nBytes+1 && yBytes[0]==0) {
                System.arraycopy(yBytes, 1, rawPublicKey, nBytes-(yBytes.length-1), yBytes.length-1);
            } else {
                System.arraycopy(yBytes, 0, rawPublicKey, nBytes-yBytes.length, yBytes.length);
            }
            if (xBytes.length == nBytes+1 && xBytes[0]==0) {
                System.arraycopy(xBytes, 1, rawPublicKey, 2*nBytes-(xBytes.length-1), xBytes.length-1);            
            } else {
                System.arraycopy(xBytes, 0, rawPublicKey, 2*nBytes-xBytes.length, xBytes.length);
            }

            //data is little endian
            Util.invert(rawPublicKey);
            // Build X509 format
            algParams = new ECGOST3410PublicKeyAlgParameters(
                    new DERObjectIdentifier(spec.getPublicKeyParamSetOID()),
                    spec.getDigestParamSetOID() != null ? new DERObjectIdentifier(spec.getDigestParamSetOID()) : null,
                    spec.getEncryptionParamSetOID() != null ? new DERObjectIdentifier(spec.getEncryptionParamSetOID()) : null
                    );
            // The parameter-set structure is also kept in the algParams field, so
            // getECGOST3410PublicKeyAlgParameters returns the one from this call.
            algId = new AlgorithmIdentifier(algOID, algParams.getDERObject());
            info = new SubjectPublicKeyInfo(algId, new DEROctetString(rawPublicKey));
        } else if (spec.getPublicKeyParamSetOID()!=null) {
            // The local algParams here shadows the field, so this branch leaves the field
            // unchanged; a structure from setAlgorithmParameters takes precedence over one built
            // from the parameter-set OID.
            if (algorithmParameters==null) {
                ECGOST3410PublicKeyAlgParameters algParams = new ECGOST3410PublicKeyAlgParameters(
                                new DERObjectIdentifier(spec.getPublicKeyParamSetOID()));
                // build X509 encoded keys
                algId = new AlgorithmIdentifier(DalteVanObjectIdentifiers.gostR3410_2001, algParams.getDERObject());
            } else {
                // build X509 encoded keys
                algId = new AlgorithmIdentifier(DalteVanObjectIdentifiers.gostR3410_2001, algorithmParameters);
            }
            // The named, non-CryptoPro form carries the point's uncompressed encoding as the key
            // octets.
            rawPublicKey = getPublicKey().encode(false);            
            info = new SubjectPublicKeyInfo(algId, new DEROctetString(rawPublicKey));
        } else {
            // Without a named set, the full curve, base point, order and cofactor are written as
            // explicit EcParameters.
            ASN1Encodable ecParams = new EcParameters(
                    spec.getCurve(), spec.getBase(), spec.getOrder(), spec.getCofactor());
            rawPublicKey = getPublicKey().encode(false);
            // build X509 encoded keys
            algId = new AlgorithmIdentifier(DalteVanObjectIdentifiers.gostR3410_2001, ecParams.getDERObject());
            info = new SubjectPublicKeyInfo(algId, new DEROctetString(rawPublicKey));
        }

        try {
            // All three branches end in one SubjectPublicKeyInfo, written here as DER; an
            // IOException becomes a RuntimeException.
            dOut.writeObject(info);
            dOut.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException("error encoding " + algorithm + " public key");
        }

        return bOut.toByteArray();
    }

    public ECParameterSpec getParameters()
    {
        return (ECParameterSpec)params;
    }

    public ECParameterSpec getParams()
    {
        return (ECParameterSpec)params;
    }

    public ECPoint getPublicKey()
    {
        return publicKey;
    }

    /**
     * Returns only the raw key bytes that getEncoded wraps: little-endian X then Y for CryptoPro
     * specs, with the same padding and sign-byte handling, and the uncompressed point otherwise.
     */
    public byte[] getSubjectPublicKey()
    {
        if (!(params instanceof ECGOST3410ParameterSpec)) {
            throw new RuntimeException("invalid key spec for " + algorithm + " public key");
        }
        byte[] rawPublicKey;
        ECGOST3410ParameterSpec spec = (ECGOST3410ParameterSpec)params;

        if (spec.isCryptoPro()) {
            BigInteger x = this.publicKey.getX().toBigInteger();
            BigInteger y = this.publicKey.getY().toBigInteger();

            int nBytes = (spec.getOrder().bitLength() + 7) / 8;
            rawPublicKey = new byte[nBytes*2];
            byte[] xBytes = x.toByteArray();
            byte[] yBytes = y.toByteArray();
            if (yBytes.length == nBytes+1 && yBytes[0]==0) {
                System.arraycopy(yBytes, 1, rawPublicKey, nBytes-(yBytes.length-1), yBytes.length-1);
            } else {
                System.arraycopy(yBytes, 0, rawPublicKey, nBytes-yBytes.length, yBytes.length);
            }
            if (xBytes.length == nBytes+1 && xBytes[0]==0) {
                System.arraycopy(xBytes, 1, rawPublicKey, 2*nBytes-(xBytes.length-1), xBytes.length-1);            
            } else {
                System.arraycopy(xBytes, 0, rawPublicKey, 2*nBytes-xBytes.length, xBytes.length);
            }
           
            //data is little endian
            Util.invert(rawPublicKey);
        } else {
            rawPublicKey = getPublicKey().encode(false);
        }
        return rawPublicKey;
    }

    public void setAlgorithmParameters(DEREncodable algParams) {
        this.algorithmParameters = algParams;
    }

    public void setPointFormat(String style)
    {
        // Any style other than exactly "UNCOMPRESSED", null included, sets compressed to true.
        compressed = !("UNCOMPRESSED".equals(style));
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        String nl = System.getProperty("line.separator");

        buf.append("Algorithm: ").append(getAlgorithm())
                    .append(" (").append(getAlgorithmOid()).append(")")
                    .append(nl);

        if (params instanceof ECGOST3410ParameterSpec) {
            ECGOST3410ParameterSpec spec = (ECGOST3410ParameterSpec)params;

            // The parameters line appears only for specs that have a public-key parameter-set OID.
            if (spec.getPublicKeyParamSetOID()!=null) {
                buf.append("Parameters: ").append(spec.getName())
                    .append(" (").append(spec.getPublicKeyParamSetOID()).append(")")
                    .append(nl);
            }
           
            byte[] rawPublicKey;
            if (spec.isCryptoPro()) {
                byte[] fullKey = getPublicKey().encode(false);
                // swap X and Y halves and reverse to little endian
                int l  = (fullKey.length-1)/2;
                rawPublicKey = new byte[2*l];
                System.arraycopy(fullKey, 1, rawPublicKey, l, l);
                System.arraycopy(fullKey, l+1, rawPublicKey, 0, l);
                Util.invert(rawPublicKey);
            } else {
                rawPublicKey = getPublicKey().encode(false);
            }
            buf.append(Dump.dump("PublicKey: ", rawPublicKey, 10, 16, ':'));

        } else {
            // Keys whose params is not an ECGOST3410ParameterSpec are shown as the uncompressed
            // point.
            byte[] rawPublicKey = getPublicKey().encode(false);
            buf.append(Dump.dump("PublicKey: ", rawPublicKey, 10, 16, ':'));
        }


        return buf.toString();
    }
}
