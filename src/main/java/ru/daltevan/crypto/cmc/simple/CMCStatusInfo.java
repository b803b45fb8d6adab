package ru.daltevan.crypto.cmc.simple;

/**
 * Wrapper for CMCStatusInfo object.
 */
public class CMCStatusInfo
{
	private ru.daltevan.asn1.cmc.CMCStatusInfo info;

	/**
	 * Package-private: instances come from PKIResponseParser.
	 */
	CMCStatusInfo(ru.daltevan.asn1.cmc.CMCStatusInfo info)
	{
		this.info = info;
	}

	/**
	 * Gets failure information.
	 * 
	 * @return value of failure information, or -1 if absent
	 */
	public int getCMCFailInfo()
	{
		// -1 is returned when the optional failure information is absent.
		if (info.getCMCFailInfo() == null)
			return -1;
		return info.getCMCFailInfo().intValue();
	}

	/**
	 * Gets status
	 * 
	 * @return value of status
	 */
	public int getCMCStatus()
	{
		return info.getCMCStatus().intValue();
	}

	/**
	 * Gets status string
	 * 
	 * @return status string
	 */
	public String getStatusString()
	{
		// Returns null when the optional status string is absent.
		if (info.getStatusString() != null)
			return info.getStatusString().getString();
		return null;
	}
}
