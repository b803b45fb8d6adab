package ru.daltevan.cms;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import ru.daltevan.asn1.cms.AttributeTable;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.crypto.provider.KDFKeySpec;
import ru.daltevan.sccsp_obfuscated.GostDigestParams;
import ru.daltevan.sccsp_obfuscated.KdfTreeParameters;
import ru.daltevan.sccsp_obfuscated.OtherRecipientInfo;
import ru.daltevan.sccsp_obfuscated.PskRecipientInfo;
import ru.daltevan.sccsp_obfuscated.RecipientInfo;
import org.bouncycastle.asn1.cms.Time;

/**
 * Общий класс для формирования аутентифицированных cms-сообщений;
 * позволяет добавлять получателей с PSK-ключами.
 */
public class CMSAuthenticatedGenerator
{

    /**
     * DATA is not referenced in this class; the default content type below is set as its own
     * literal.
     */
    public static final String DATA = PKCSObjectIdentifiers.data.getId();

    /**
     * Each recipient builds its RecipientInfo only when asked, so the generator's algorithm
     * settings at that moment decide the result.
     */
    protected abstract class RecipientInf
	{
		abstract RecipientInfo getRecipientInfo()
			throws IOException, GeneralSecurityException;
	}

	protected class PSKRecipientInf
		extends RecipientInf
	{

		byte[] psk;
		byte[] pskIdentity;
		PskRecipientInfo keyInfo;

		PSKRecipientInf(byte[] psk, byte[] pskIdentity)
		{
			this.psk = psk;
			this.pskIdentity = pskIdentity;
		}

		/**
		 * A new random seed is drawn on every call, so each call yields a different MAC key and a
		 * different RecipientInfo. The seed and the key length go into the KDF parameters so that
		 * a recipient holding the same PSK can repeat the derivation.
		 */
		@Override
		RecipientInfo getRecipientInfo()
			throws IOException, GeneralSecurityException
		{
			byte[] seed = new byte[CMSAuthenticatedHelper.KDF_SEED_LENGTH];
			new SecureRandom().nextBytes(seed);

			// A MAC algorithm not registered in KEY_LENGTH_BY_MAC falls back to 32 bytes. The
			// 512-bit HMAC gives 64 bytes.
			Integer keyLen = 32;
			if (CMSAuthenticatedHelper.KEY_LENGTH_BY_MAC.containsKey(macAlgorithm))
			{
				keyLen = CMSAuthenticatedHelper.KEY_LENGTH_BY_MAC.get(macAlgorithm);
			}

			// The parameter holds bits, not bytes: 32 bytes become 256 and 64 bytes become 512.
			KdfTreeParameters kdfParams = new KdfTreeParameters(new DEROctetString(seed), new DERInteger((keyLen.intValue()) * 8));
			AlgorithmIdentifier keyParamsAlg = new AlgorithmIdentifier(new DERObjectIdentifier(keyDerivationAlgorithm), kdfParams);
			keyInfo = new PskRecipientInfo(new DEROctetString(pskIdentity), keyParamsAlg);

			// Only KDF_TREE_GOSTR3411_2012_256 has a name here. Any other keyDerivationAlgorithm
			// gives null, and getInstance then fails.
			String keyFactoryAlg = CMSAuthenticatedHelper.KDF_NAME_BY_OID.get(keyDerivationAlgorithm);
			SecretKeyFactory keyFact = SecretKeyFactory.getInstance(keyFactoryAlg);
			// This must use the same seed and keyLen that were written into kdfParams above, or
			// the recipient derives a different key.
			KDFKeySpec keySpec = new KDFKeySpec(psk, CMSAuthenticatedHelper.KDF_LABEL, seed, keyLen, "");
			// This overwrites the generator's MAC key, including one set earlier through
			// setMacKey.
			setMacKey(keyFact.generateSecret(keySpec));

			return new RecipientInfo(new OtherRecipientInfo(DalteVanObjectIdentifiers.pskRecipientInfo, keyInfo));
		}
	}

    protected String macAlgorithm = CMSAuthenticatedHelper.HMAC_GOSTR3411_2012_256;
	protected String digestAlgorithm = CMSAuthenticatedHelper.DIGEST_GOSTR3411_2012_256; 
	protected String keyDerivationAlgorithm = CMSAuthenticatedHelper.KDF_TREE_GOSTR3411_2012_256;

	/** Ключ имитации */
	private Key macKey;
	/**
	 * Recipients keep their insertion order, and nothing is derived when they are added.
	 */
	protected List<RecipientInf> recipients = new ArrayList<RecipientInf>();
    
	// Тип данных
	private String contentType = "1.2.840.113549.1.7.1";
	// true - если данные не включаются в сообщение
	private boolean detached = false;

    protected CMSAuthenticatedGenerator()
    {
    }

	/**
	 * Создать набор атрибутов для подписи и аутентификации.
	 * 
	 * @param contentType
	 *            - идентификатор типа данных
	 * @param digestAlgorithm
	 *            - алгоритм хеширования
     * @param keyAlgorithm
     *            - идентификатор алгоритма ключа
	 * @param digest
	 *            - вычисленный хеш данных
	 * @param extraAttrs
	 *            - дополнительные атрибуты
	 * @return набор атрибутов
	 */
	protected Map<String, Object> createAuthAttributes(DERObjectIdentifier contentType, AlgorithmIdentifier digestAlgorithm, AlgorithmIdentifier keyAlgorithm, byte[] digest, Map<String, Object> extraAttrs)
	{
		// Keys are attribute names, not OIDs. contentType and digest are added only when non-null,
		// and the digest is copied so that later changes to the caller's array do not reach the
		// attributes.
		Map<String, Object> attrs = new HashMap<String, Object>();

		if (contentType != null)
		{
			attrs.put("contentType", contentType);
		}
		if (digest != null)
		{
			attrs.put("digest", digest.clone());
		}

		// extraAttrs is iterated directly and must not be null. Each value is cast to the type
		// expected for its OID, so a mismatched value throws ClassCastException. OIDs not listed
		// here are dropped without error.
		for (String oid : extraAttrs.keySet())
		{
			switch (oid)
			{
			case "1.2.840.113549.1.9.5":
				attrs.put("signingTime", new Time((Date)extraAttrs.get(oid)));
				break;
			case "1.2.840.113549.1.9.25.3":
				attrs.put("randomNonce", new DEROctetString((byte[])extraAttrs.get(oid)));
				break;
			case "1.2.840.113549.1.9.25.4":
				attrs.put("sequenceNumber", new DERInteger((BigInteger)extraAttrs.get(oid)));
				break;
			case "1.2.840.113549.1.9.2":
				attrs.put("unstructuredName", new DERUTF8String((String)extraAttrs.get(oid)));
				break;
			case "1.2.840.113549.1.9.21":
				attrs.put("localKeyId", new DEROctetString((byte[])extraAttrs.get(oid)));
				break;
			case "1.2.840.113549.1.9.52":
				// The map value is ignored for this OID; the attribute is built from the
				// digestAlgorithm and keyAlgorithm arguments.
				attrs.put("cmsAlgorithmProtection", new GostDigestParams(digestAlgorithm, null, keyAlgorithm));
				break;
			case "1.3.6.1.4.1.5849.2.1.3":
				attrs.put("deviceFingerprint", new DEROctetString((byte[])extraAttrs.get(oid)));
				break;
			default:
			}
		}
		return attrs;
	}

    /**
     * Добавляет получателя, зашифровавшего содержимое с помощью PSK-ключа
     * @param psk - симметричный ключ
     * @param encodedPskidentifier - идентификатор ключа
     */
    public void addPSKRecipient(byte[] psk, byte[] encodedPskidentifier)
    {
		PSKRecipientInf recipientInf = new PSKRecipientInf(psk, encodedPskidentifier);
        recipients.add(recipientInf);
    }
	
    /**
     * Конвертирует набор атрибутов в набор для кодирования.
     * @param attrTable - набор атрибутов
     * @return набор для кодирования
     */
	protected ASN1Set toAttributeSet(AttributeTable attrTable)
	{
		// A null table gives a null set rather than an empty one.
		if (attrTable != null)
		{
			return new DERSet(attrTable.toASN1EncodableVector());
		}
		return null;
	}

	/**
	 * Получить тип данных (без учета {@code detached})
	 * @return тип данных
	 */
	public String getContentType() 
	{
		return this.contentType;
	}

	/**
	 * Получить алгоритм хеширования
	 * @return алгоритм хеширования
	 */
	public String getDigestAlgorithm() 
	{
		return digestAlgorithm;
	}

	/**
	 * Получить алгоритм имитации
	 * @return алгоритм имитации
	 */
	public String getMacAlgorithm() 
	{
		return macAlgorithm;
	}

	/**
	 * Получить ключ имитации
	 * @return ключ имитации
	 */
	public Key getMacKey() {
		return macKey;
	}

	/**
	 * Возвращает {@code true} если данные не включаются в сообщение
	 * @return отсоединен ли тип данных
	 */                              
	public boolean isDetached()
	{
		return detached;
	}

	/**
	 * Устанавливает тип данных (без учета {@code detached})
	 * @param contentType - тип данных
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Устанавливает признак {@code detached}
	 * @param detached - {@code true} - данные не включаются в сообщение
	 */
	public void setDetached(boolean detached) {
		this.detached = detached;
	}

	/**
	 * Задать алгоритм имитации 
	 * @param macAlgorithm - алгоритм имитации 
	 */
	public void setMacAlgorithm(String macAlgorithm) {
		// Set this before recipient infos are built, because the key length is read from
		// macAlgorithm at that time.
		this.macAlgorithm = macAlgorithm;
		// The digest algorithm follows the MAC. For a MAC not listed in DIGEST_BY_MAC it becomes
		// null.
		this.digestAlgorithm = CMSAuthenticatedHelper.DIGEST_BY_MAC.get(macAlgorithm);
	}

	/**
	 * Задать  ключ имитации 
	 * @param macKey - ключ имитации
	 */
	public void setMacKey(Key macKey) {
		this.macKey = macKey;
	}
	
}
