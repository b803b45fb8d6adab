/*
 * Models the GOST R 34.10 public-key algorithm parameters: a required parameter-set OID plus
 * optional digest and encryption parameter-set OIDs, built from a decoded sequence, from OIDs
 * directly, or from an ECDomainParameters looked up in ECGOST3410NamedParameters. The cryptoPro
 * flag selects the encoding: when true, toASN1Object writes a SEQUENCE of the OIDs present; when
 * false, it writes only the parameter-set OID. The flag starts true, the single-OID constructor
 * clears it, and the domain-parameters constructor computes it from the curve order. toXMLString
 * renders the same OIDs as XML elements.
 */
package ru.daltevan.asn1.gost;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import ru.daltevan.asn1.XMLPrintable;
import ru.daltevan.crypto.ecgost3410.ECDomainParameters;

public class ECGOST3410PublicKeyAlgParameters
	extends ASN1Encodable implements XMLPrintable
{
	private DERObjectIdentifier publicKeyParamSet;
	private DERObjectIdentifier digestParamSet;
	private DERObjectIdentifier encryptionParamSet;
	/**
	 * Defaults to true, so the sequence constructor and the two- and three-OID constructors keep
	 * the SEQUENCE encoding.
	 */
	boolean cryptoPro = true;
	/**
	 * Set only by the domain-parameters constructor.
	 */
	ECDomainParameters domainParameters;

	public ECGOST3410PublicKeyAlgParameters(
		ASN1Sequence seq)
	{
		// Element 0 is required; elements 1 and 2 are read only when present, so a one-element
		// sequence leaves the digest and encryption OIDs null.
		this.publicKeyParamSet = (DERObjectIdentifier)seq.getObjectAt(0);
		if (seq.size() > 1)
		{
			this.digestParamSet = (DERObjectIdentifier)seq.getObjectAt(1);
		}
		if (seq.size() > 2)
		{
			this.encryptionParamSet = (DERObjectIdentifier)seq.getObjectAt(2);
		}
	}

	public ECGOST3410PublicKeyAlgParameters(
		DERObjectIdentifier publicKeyParamSet,
		DERObjectIdentifier digestParamSet)
	{
		this.publicKeyParamSet = publicKeyParamSet;
		this.digestParamSet = digestParamSet;
		this.encryptionParamSet = null;
	}

	public ECGOST3410PublicKeyAlgParameters(
			DERObjectIdentifier publicKeyParamSet)
	{
		this.publicKeyParamSet = publicKeyParamSet;
		// Clearing the flag makes toASN1Object emit this OID on its own rather than a one-element
		// sequence.
		cryptoPro = false;
	}

	public ECGOST3410PublicKeyAlgParameters(
		DERObjectIdentifier publicKeyParamSet,
		DERObjectIdentifier digestParamSet,
		DERObjectIdentifier encryptionParamSet)
	{
		this.publicKeyParamSet = publicKeyParamSet;
		this.digestParamSet = digestParamSet;
		this.encryptionParamSet = encryptionParamSet;
	}

	public ECGOST3410PublicKeyAlgParameters(ECDomainParameters domainParameters)
	{
		// The parameter set OID comes from the set's name; digest and encryption OIDs stay null.
		// The flag comes from comparing the curve order with the GOST orders, and a null argument,
		// null order or unnamed set throws IllegalArgumentException.
		this.domainParameters = domainParameters;
		cryptoPro = ECGOST3410NamedParameters.isCryptoPro(domainParameters);
		this.publicKeyParamSet = ECGOST3410NamedParameters.getOID(domainParameters.getName());
	}

	public static ECGOST3410PublicKeyAlgParameters getInstance(
		Object obj)
	{
		// Null passes through as null and an existing instance is returned unchanged; any type
		// other than a sequence throws.
		if (obj instanceof ECGOST3410PublicKeyAlgParameters || obj == null)
		{
			return (ECGOST3410PublicKeyAlgParameters)obj;
		}

		if (obj instanceof ASN1Sequence)
		{
			return new ECGOST3410PublicKeyAlgParameters((ASN1Sequence)obj);
		}

		throw new IllegalArgumentException(
				"invalid ECGOST3410Parameter: " + obj.getClass().getName());
	}

	public static ECGOST3410PublicKeyAlgParameters getInstance(
		ASN1TaggedObject		obj,
		boolean					explicit)
	{
		return getInstance(ASN1Sequence.getInstance(obj, explicit));
	}

	public DERObjectIdentifier getDigestParamSet()
	{
		return this.digestParamSet;
	}

	public DERObjectIdentifier getEncryptionParamSet()
	{
		return this.encryptionParamSet;
	}

	public DERObjectIdentifier getPublicKeyParamSet()
	{
		return this.publicKeyParamSet;
	}

	public boolean isCryptoPro()
	{
		return cryptoPro;
	}

	/**
	 * <pre>
	 *   GostR3410-PublicKeyAlgParameters ::= SEQUENCE {
	 *      publicKeyParamSet OBJECT IDENTIFIER,
	 *      digestParamSet OBJECT IDENTIFIER OPTIONAL,
	 *      encryptionParamSet OBJECT IDENTIFIER OPTIONAL }
	 * </pre>
	 */
	@Override
	public DERObject toASN1Object()
	{
		// Absent optional OIDs are skipped, so a set holding only the parameter-set OID encodes as
		// a one-element sequence.
		if (cryptoPro) {
			ASN1EncodableVector v = new ASN1EncodableVector();

			v.add(this.publicKeyParamSet);

			if (this.digestParamSet != null)
			{
				v.add(this.digestParamSet);
			}

			if (this.encryptionParamSet != null)
			{
				v.add(this.encryptionParamSet);
			}

			return new DERSequence(v);
		} else {
			// A new identifier is built from the dotted string of the stored one.
			return new DERObjectIdentifier(publicKeyParamSet.getId());
		}
	}

	/**
	 * Writes the parameter set OIDs as XML, wrapped in an element with the
	 * given name (a default name if null, no wrapping element if empty).
	 */
	@Override
	public String toXMLString(String objectName)
	{
		StringBuilder sb = new StringBuilder();
		if (objectName == null)
		{
			objectName = "GostR3410-PublicKeyParameters";
		}
		// The same emptiness test guards the closing tag below, keeping the opening and closing
		// tags paired.
		if (!objectName.isEmpty())
		{
			sb.append("<");
			sb.append(objectName);
			sb.append(">");
		}

		// With an empty name and only the parameter-set OID set, the whole result is this one
		// element holding the dotted OID.
		sb.append("<publicKeyParamSet>" + publicKeyParamSet.getId() + "</publicKeyParamSet>");
		if (digestParamSet != null) {
			sb.append("<digestParamSet>" + digestParamSet.getId() + "</digestParamSet>");
		}

		if (encryptionParamSet != null)
		{
			sb.append("<encryptionParamSet>" + encryptionParamSet.getId() + "</encryptionParamSet>");
		}

		if (!objectName.isEmpty())
		{
			sb.append("</");
			sb.append(objectName);
			sb.append(">");
		}
		return sb.toString();
	}
}
