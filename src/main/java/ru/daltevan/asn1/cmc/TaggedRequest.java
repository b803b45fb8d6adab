/*
 * Wraps the one request choice that is read, a tagged certification request, as a CMC request.
 * getInstance accepts an existing instance or a context-tagged object with tag 0, the getters
 * delegate to the inner request, and toASN1Object writes it back under the same tag. Any other tag
 * raises IllegalArgumentException.
 */
package ru.daltevan.asn1.cmc;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.CertificationRequest;

/**
 * TaggedRequest ::= CHOICE { tcr [0] TaggedCertificationRequest, crm [1] CertReqMsg,
 * orm [2] SEQUENCE {...} } (RFC 5272). Only the tcr choice is read.
 */
public class TaggedRequest
	extends ASN1Encodable
{
	private TaggedCertificationRequest tcr;

	public TaggedRequest(TaggedCertificationRequest tcr)
	{
		this.tcr = tcr;
	}

	public static TaggedRequest getInstance(Object obj)
	{
		if (obj == null || obj instanceof TaggedRequest)
		{
			return (TaggedRequest)obj;
		}
		if (obj instanceof ASN1TaggedObject && ((ASN1TaggedObject)obj).getTagNo() == 0)
		{
			// Implicit tagging (false) means the [0] replaces the SEQUENCE tag, so the tagged
			// content is read directly as the inner sequence.
			return new TaggedRequest(new TaggedCertificationRequest(ASN1Sequence.getInstance((ASN1TaggedObject)obj, false)));
		}
		throw new IllegalArgumentException("unsupported object in TaggedRequest: " + obj.getClass().getName());
	}

	public CertificationRequest getCertificationRequest()
	{
		return tcr.getCertificationRequest();
	}

	public long getBodyPartID()
	{
		return tcr.getBodyPartID();
	}

	public DERObject toASN1Object()
	{
		return new DERTaggedObject(false, 0, tcr);
	}
}
