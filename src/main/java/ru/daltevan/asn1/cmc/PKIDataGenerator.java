package ru.daltevan.asn1.cmc;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects control attributes and requests, in the order added, into a PKIData with empty
 * cmsSequence and otherMsgSequence.
 */
public class PKIDataGenerator
{
	private List attributes = new ArrayList();
	private List requests = new ArrayList();

	public void addTagedAttribute(TaggedAttribute attribute)
	{
		attributes.add(attribute);
	}

	public void addTagedRequest(TaggedRequest request)
	{
		requests.add(request);
	}

	public PKIData generate()
	{
		return new PKIData((TaggedAttribute[])attributes.toArray(new TaggedAttribute[attributes.size()]),
			(TaggedRequest[])requests.toArray(new TaggedRequest[requests.size()]));
	}
}
