/*
 * Builds the per-recipient part of a CMS EnvelopedData. Callers set the content-encryption OID,
 * the S-box name and the CryptoPro flag, then add recipients; each recipient is stored as a
 * KeyRecipient in the shared recipients list. addRecipient dispatches on the certificate's
 * public-key algorithm. RSA keys become key-transport recipients, while GOST keys get a newly
 * generated sender key pair on the recipient's curve and go through addKeyAgreeRecipient, which
 * derives a key-encryption key and records the UKM and originator key. KeyRecipient.wrapKey then
 * wraps a content-encryption key and emits the matching RecipientInfo form. contentOid is read
 * when a recipient is added, so it must be set first.
 */
package ru.daltevan.cms;

import java.io.IOException;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import ru.daltevan.asn1.cryptopro.EncryptedKey;
import ru.daltevan.asn1.cryptopro.Gost3410_KeyTransport;
import ru.daltevan.asn1.cryptopro.Gost3410_TransportParameters;
import ru.daltevan.asn1.gost.CryptoProObjectIdentifiers;
import ru.daltevan.asn1.gost.GOST28147NamedParameters;
import ru.daltevan.sccsp_obfuscated.GostR3410_2012KeyTransport;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import ru.daltevan.crypto.provider.ECGOST3410ParameterSpec;
import ru.daltevan.crypto.provider.ECParameterSpec;
import ru.daltevan.crypto.provider.GOST28147ParameterSpec;
import ru.daltevan.crypto.provider.GOST3413ParameterSpec;
import ru.daltevan.crypto.provider.JDKECGOST3410PublicKey;
import ru.daltevan.crypto.provider.interfaces.ECGOST3410Key;
import ru.daltevan.crypto.provider.interfaces.ECGOST3410PrivateKey;
import ru.daltevan.sccsp_obfuscated.KeyTransportInfo;
import ru.daltevan.sccsp_obfuscated.KeyAgreeRecipientIdentifier;
import ru.daltevan.sccsp_obfuscated.KeyAgreeRecipientInfo;
import ru.daltevan.sccsp_obfuscated.KeyTransRecipientInfo;
import ru.daltevan.sccsp_obfuscated.PasswordRecipientInfo;
import org.bouncycastle.asn1.cms.OriginatorIdentifierOrKey;
import org.bouncycastle.asn1.cms.OriginatorPublicKey;
import ru.daltevan.sccsp_obfuscated.RecipientEncryptedKey;
import ru.daltevan.sccsp_obfuscated.KekIdentifier;
import ru.daltevan.sccsp_obfuscated.RecipientIdentifier;
import ru.daltevan.sccsp_obfuscated.KekRecipientInfo;
import ru.daltevan.sccsp_obfuscated.RecipientInfo;
import org.bouncycastle.jce.PrincipalUtil;

/**
Предоставляет генератор объектов типа EnvelopedData.
*/
public class CmsEnvelopedGenerator
{
  /**
  Номер алгоритма шифрования данных по ГОСТ 28147-89 в режиме гаммирования.
  */
  public static final String gost28147GfbOid = DalteVanObjectIdentifiers.gost28147_gfb.getId();

  /**
  Номер алгоритма шифрования данных по ГОСТ 28147-89 в режиме гаммирования обратной связи.
  */
  public static final String gost28147CfbOid = CryptoProObjectIdentifiers.gost28147_cfb.getId();

  /**
  Номер алгоритма шифрования данных по ГОСТ Р 34.12-2015 (Магма) в режиме CTR-ACPKM.
  */
  public static final String magmaCtrAcpkmOid = TC26ObjectIdentifiers.tc26_gostr3412_2015_magma_ctracpkm.getId();

  /**
  Номер алгоритма шифрования данных по ГОСТ Р 34.12-2015 (Кузнечик) в режиме CTR-ACPKM.
  */
  public static final String kuznyechikCtrAcpkmOid = TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm.getId();

  /**
  Номер алгоритма шифрования данных по ГОСТ Р 34.12-2015 (Магма) в режиме CTR-ACPKM с имитовставкой OMAC.
  */
  public static final String magmaCtrAcpkmOmacOid = TC26ObjectIdentifiers.tc26_gostr3412_2015_magma_ctracpkm_omac.getId();

  /**
  Номер алгоритма шифрования данных по ГОСТ Р 34.12-2015 (Кузнечик) в режиме CTR-ACPKM с имитовставкой OMAC.
  */
  public static final String kuznyechikCtrAcpkmOmacOid = TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm_omac.getId();

  /**
  Номер алгоритма шифрования данных DES-EDE3-CBC.
  */
  public static final String desEde3CbcOid = PKCSObjectIdentifiers.des_EDE3_CBC.getId();

  /**
  Номер алгоритма шифрования данных AES-128-CBC.
  */
  public static final String aes128CbcOid = NISTObjectIdentifiers.id_aes128_CBC.getId();

  /**
  Номер алгоритма шифрования данных AES-192-CBC.
  */
  public static final String aes192CbcOid = NISTObjectIdentifiers.id_aes192_CBC.getId();

  /**
  Номер алгоритма шифрования данных AES-256-CBC.
  */
  public static final String aes256CbcOid = NISTObjectIdentifiers.id_aes256_CBC.getId();

  /**
  Номер алгоритма шифрования ключа для алгоритма шифрования данных <code>gost28147GfbOid</code> по ГОСТ 28147-89.
  */
  public static final String cmsGostWrapOid = DalteVanObjectIdentifiers.cmsGostWrap.getId();

  /**
  Номер алгоритма шифрования ключа по ГОСТ 28147-89 с набором подстановок E-A.
  */
  public static final String cmsGost28147WrapOid = DalteVanObjectIdentifiers.cmsGost28147Wrap.getId();

  /**
  Номер алгоритма шифрования ключа для алгоритма шифрования данных <code>gost28147CfbOid</code> по ГОСТ 28147-89.
  */
  public static final String gost28147KeyWrapOid = CryptoProObjectIdentifiers.gost28147_key_wrap.getId();

  /**
  Номер алгоритма шифрования ключа по ГОСТ 28147-89.
  */
  public static final String gost28147KeyWrapNoneOid = CryptoProObjectIdentifiers.gost28147_key_wrap_none.getId();

  /**
  Номер алгоритма шифрования ключа для алгоритма шифрования данных <code>desEde3CbcOid</code>.
  */
  public static final String cms3DesWrapOid = PKCSObjectIdentifiers.id_alg_CMS3DESwrap.getId();

  /**
  Номер алгоритма шифрования ключа для алгоритма шифрования данных <code>aes128CbcOid</code>.
  */
  public static final String aes128WrapOid = NISTObjectIdentifiers.id_aes128_wrap.getId();

  /**
  Номер алгоритма шифрования ключа для алгоритма шифрования данных <code>aes192CbcOid</code>.
  */
  public static final String aes192WrapOid = NISTObjectIdentifiers.id_aes192_wrap.getId();

  /**
  Номер алгоритма шифрования ключа для алгоритма шифрования данных <code>aes256CbcOid</code>.
  */
  public static final String aes256WrapOid = NISTObjectIdentifiers.id_aes256_wrap.getId();

  /**
   * Chosen by addRecipient as the agreement OID for ECGOST3410 recipients whose curve is not a
   * CryptoPro one.
   */
  private static final String r3410EsdhR3411KdfOid = DalteVanObjectIdentifiers.r3410_ESDH_r3411kdf.getId();

  private static final String ecdhSinglePassCofactorR3411KdfOid = DalteVanObjectIdentifiers.ecdh_singlePass_cofactor_r3411kdf.getId();

  private static final String gostR3410_94Oid = CryptoProObjectIdentifiers.gostR3410_94.getId();

  /**
   * Agreement OID for CryptoPro-curve ECGOST3410 recipients when useCryptoPro is true; also
   * exposed as gostR3410_2001Id.
   */
  private static final String gostR3410_2001Oid = CryptoProObjectIdentifiers.gostR3410_2001.getId();

  private static final String gostR3410_94CryptoProEsdhOid = CryptoProObjectIdentifiers.gostR3410_94_CryptoPro_ESDH.getId();

  /**
   * Agreement OID for CryptoPro-curve ECGOST3410 recipients when useCryptoPro is false.
   */
  private static final String gostR3410_2001CryptoProEsdhOid = CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_ESDH.getId();

  /**
  Номер алгоритма шифрования для открытого ключа по ГОСТ Р 34.10-94.
  */
  public static final String gostR3410_94Id = gostR3410_94Oid;

  /**
  Номер алгоритма шифрования для открытого ключа по ГОСТ Р 34.10-2001.
  */
  public static final String gostR3410_2001Id = gostR3410_2001Oid;

  /**
  Номер алгоритма согласования ключа по ГОСТ Р 34.10-2012 для 256-битного ключа.
  */
  public static final String tc26Agreement256Oid = TC26ObjectIdentifiers.tc26_agreement_gost3410_12_256.getId();

  /**
  Номер алгоритма согласования ключа по ГОСТ Р 34.10-2012 для 512-битного ключа.
  */
  public static final String tc26Agreement512Oid = TC26ObjectIdentifiers.tc26_agreement_gost3410_12_512.getId();

  /**
  Номер алгоритма шифрования ключа для алгоритма шифрования данных <code>kuznyechikCtrAcpkmOid</code>.
  */
  public static final String kuznyechikWrapKexp15Oid = TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_wrap_kexp15.getId();

  /**
  Номер алгоритма шифрования ключа для алгоритма шифрования данных <code>magmaCtrAcpkmOid</code>.
  */
  public static final String magmaWrapKexp15Oid = TC26ObjectIdentifiers.tc26_gostr3412_2015_magma_wrap_kexp15.getId();

  /**
   * Maps a content-encryption OID to its default key-wrap OID; getKeyWrapOid returns null for any
   * content OID not listed, such as the Magma and Kuznyechik ones.
   */
  private static final Map wrapOids = new HashMap();

  /**
   * Wrap OIDs whose key-agreement algorithm identifier gets an explicit NULL after the wrap OID,
   * as built by the KeyRecipient agreement constructor.
   */
  private static final Set keyWrapOids = new HashSet();

  /**
   * Shared factory used by wrapKey to build the key-wrapping ciphers for every recipient kind.
   */
  static final CipherFactory cipherHelper = CipherFactory.INSTANCE;

  /**
   * Fills both tables once at class load; nothing else in this class modifies them.
   */
  static
  {
    wrapOids.put(gost28147GfbOid, cmsGostWrapOid);
    wrapOids.put(gost28147CfbOid, gost28147KeyWrapOid);
    wrapOids.put(desEde3CbcOid, cms3DesWrapOid);
    wrapOids.put(aes128CbcOid, aes128WrapOid);
    wrapOids.put(aes192CbcOid, aes192WrapOid);
    wrapOids.put(aes256CbcOid, aes256WrapOid);

    keyWrapOids.add(cmsGostWrapOid);
    keyWrapOids.add(cmsGost28147WrapOid);
    keyWrapOids.add(cms3DesWrapOid);
  }

  /**
  Коллекция получателей сообщения.
  */
  protected List recipients = new ArrayList();

  /**
   * Default content algorithm. It is the only one the ECGOST3410 branch of addRecipient accepts;
   * the GOSTR3410-2012 branch also accepts the Magma and Kuznyechik CTR-ACPKM OIDs.
   */
  private String contentOid = gost28147CfbOid;

  /**
   * Content type OID reported by getContentType; replaced only through setContentType.
   */
  private String contentType = "1.2.840.113549.1.7.1";

  /**
   * Fallback random source that addRecipient uses when the caller passes null.
   */
  private SecureRandom random;

  /**
   * S-box name for GOST 28147-89; addRecipient resets it to "E-ISO" only when it is null.
   */
  private String sboxName = "E-ISO";

  /**
   * Selects the agreement and wrap OIDs in addRecipient and is passed on as the ephemeral flag of
   * each agreement recipient, which decides the RecipientInfo shape that wrapKey produces.
   */
  private boolean useCryptoPro = true;

  /**
   * Stores the default random source used by addRecipient when it is called without one.
   */
  public CmsEnvelopedGenerator(SecureRandom random)
  {
    this.random = random;
  }

  /**
   * Looks up the default wrap OID for the current contentOid; for example, aes128CbcOid yields
   * aes128WrapOid, and an unmapped OID yields null.
   */
  private String getKeyWrapOid()
  {
    return (String)wrapOids.get(contentOid);
  }

  /**
   * Builds random IV parameters for the content cipher named by the key's algorithm. AES,
   * Kuznyechik and Magma are handled directly and returned. GOST28147 and any other algorithm go
   * through an AlgorithmParameterGenerator. A missing algorithm or generator yields null rather
   * than an exception.
   */
  protected AlgorithmParameters createAlgorithmParameters(String algorithm, String sboxName, SecretKey encryptionKey,
      String providerName, SecureRandom random) throws NoSuchProviderException, CMSInternalException
  {
    try
    {
      // AES uses a 16-byte random IV in a plain IvParameterSpec; a fresh SecureRandom is used when
      // none is given.
      if (encryptionKey.getAlgorithm().equals("AES"))
      {
        AlgorithmParameters params = AlgorithmParameters.getInstance("AES");

        final byte[] aes_iv = new byte[16];
        ((random == null) ? new SecureRandom() : random).nextBytes(aes_iv);

        AlgorithmParameterSpec paramSpec = new IvParameterSpec(aes_iv);
        try
        {
          params.init(paramSpec);
        }
        catch (InvalidParameterSpecException ipse)
        {
          throw new CMSInternalException("error on AES parameters initialization");
        }
        return params;
      }

      // GOST28147 only normalizes its inputs here. A null S-box name becomes "E-ISO", and the
      // generator name is forced to "GOST28147" whatever the caller passed, before falling through
      // to the generator below.
      if (encryptionKey.getAlgorithm().equals("GOST28147"))
      {
        if (sboxName == null)
          sboxName = "E-ISO";
        algorithm = "GOST28147";
      }

      // Kuznyechik uses a 16-byte random IV and a CTR-ACPKM spec, with the values 128 and 2097152
      // passed as given.
      if (encryptionKey.getAlgorithm().equals("Kuznyechik"))
      {
        AlgorithmParameters params = AlgorithmParameters.getInstance(encryptionKey.getAlgorithm());

        final byte[] kuznyechikIv = new byte[16];
        ((random == null) ? new SecureRandom() : random).nextBytes(kuznyechikIv);

        AlgorithmParameterSpec paramSpec = new GOST3413ParameterSpec.CTR_ACPKM(kuznyechikIv, 128, 2097152);
        try
        {
          params.init(paramSpec);
        }
        catch (InvalidParameterSpecException ipse)
        {
          throw new CMSInternalException("error on Kuznyechik parameters initialization");
        }
        return params;
      }

      // Magma uses a 12-byte random IV and a CTR-ACPKM spec, with the values 64 and 65536 passed
      // as given.
      if (encryptionKey.getAlgorithm().equals("Magma"))
      {
        AlgorithmParameters params = AlgorithmParameters.getInstance(encryptionKey.getAlgorithm());

        final byte[] magm_iv = new byte[12];
        ((random == null) ? new SecureRandom() : random).nextBytes(magm_iv);

        AlgorithmParameterSpec paramSpec = new GOST3413ParameterSpec.CTR_ACPKM(magm_iv, 64, 65536);
        try
        {
          params.init(paramSpec);
        }
        catch (InvalidParameterSpecException ipse)
        {
          throw new CMSInternalException("error on Kuznyechik parameters initialization");
        }
        return params;
      }
    }
    catch (NoSuchAlgorithmException e)
    {
      // A missing AES, Kuznyechik or Magma parameters implementation yields null instead of an
      // exception.
      return null;
    }

    AlgorithmParameterGenerator pGen = null;
    // The "SC" provider is tried first. Any failure there, including a missing provider, falls
    // back to the default provider lookup, and only a missing algorithm there returns null.
    try
    {
      pGen = AlgorithmParameterGenerator.getInstance(algorithm, "SC");
    }
    catch (Exception ex)
    {
      try
      {
        pGen = AlgorithmParameterGenerator.getInstance(algorithm);
      }
      catch (NoSuchAlgorithmException e)
      {
        return null;
      }
    }

    // Only GOST28147 gets an explicit init, with an 8-byte random IV and the S-box name; other
    // algorithms use the generator's default initialization.
    if (encryptionKey.getAlgorithm().equals("GOST28147"))
    {
      byte[] gost28147_iv = new byte[8];
      if (random == null)
        random = new SecureRandom();
      random.nextBytes(gost28147_iv);
      AlgorithmParameterSpec paramSpec = new GOST28147ParameterSpec(sboxName, gost28147_iv);
      try
      {
        pGen.init(paramSpec, random);
      }
      catch (InvalidAlgorithmParameterException ipse)
      {
        throw new CMSInternalException("error on GOST28147 parameters initialization");
      }
    }

    return pGen.generateParameters();
  }

  /**
  Получить идентификатор алгоритма шифрования данных.
  */
  protected AlgorithmIdentifier getAlgorithmIdentifier(String encryptionOID, AlgorithmParameters params) throws IOException
  {
    DERObject asn1Params;
    // The parameters are encoded in "ASN.1" form and reparsed so they can sit inside the
    // AlgorithmIdentifier; null parameters are written as an explicit ASN.1 NULL.
    if (params != null)
    {
      ASN1InputStream aIn = new ASN1InputStream(params.getEncoded("ASN.1"));

      asn1Params = aIn.readObject();
    }
    else
    {
      asn1Params = new DERNull();
    }

    return new AlgorithmIdentifier(new DERObjectIdentifier(encryptionOID), asn1Params);
  }

  /**
  Задает номер алгоритма шифрования данных.
  @param contentOid номер алгоритма шифрования данных.
  */
  public void setContentOid(String contentOid)
  {
    this.contentOid = contentOid;
  }

  /**
   * Derives a key-encryption key for one agreement recipient and appends a KeyRecipient holding
   * it. The agreement runs from the sender's private key to the public key in recipientCert. The
   * resulting secret, the UKM, the originator public key and the wrap OID are all stored for
   * wrapKey.
   */
  void addKeyAgreeRecipient(String agreementOid, PrivateKey senderPrivKey, PublicKey senderPublicKey,
      SecureRandom random, X509Certificate recipientCert, String cekWrapAlgOid, String provider, boolean ephemeral)
      throws NoSuchProviderException, NoSuchAlgorithmException,InvalidKeyException
  {
    // The "SC" provider is preferred; any failure there retries with the default providers, whose
    // NoSuchAlgorithmException propagates.
    KeyAgreement agreement;
    try
    {
      agreement = KeyAgreement.getInstance(agreementOid, "SC");
    }
    catch (Exception e)
    {
      agreement = KeyAgreement.getInstance(agreementOid);
    }

    // UKM length depends on the agreement: 8 bytes for OIDs with the 1.2.643.2.2 prefix or
    // tc26Agreement256Oid, 16 for tc26Agreement512Oid and 32 for "KEGGOSTR3410-2012". Any other
    // agreement leaves ukm null and unfilled.
    byte[] ukm = null;
    boolean isGostAgreement = agreementOid.startsWith("1.2.643.2.2");

    if (isGostAgreement || agreementOid.equals(tc26Agreement256Oid))
      ukm = new byte[8];
    else if (agreementOid.equals(tc26Agreement512Oid))
      ukm = new byte[16];
    else if (agreementOid.equals("KEGGOSTR3410-2012"))
      ukm = new byte[32];

    AlgorithmParameterSpec algParamSpec = null;

    // Filled from the caller's random source; the same bytes go into the agreement parameters and,
    // through KeyRecipient, into the RecipientInfo.
    if (ukm != null)
      random.nextBytes(ukm);

    // For GOST EC sender keys the agreement parameters carry the curve name, the UKM and the wrap
    // OID; with other key types algParamSpec stays null.
    if (senderPrivKey instanceof ECGOST3410PrivateKey)
    {
      ECGOST3410Key ecKey = (ECGOST3410PrivateKey)senderPrivKey;

      algParamSpec = new ECGOST3410ParameterSpec(ecKey.getParameters().getName(), ukm);
      ((ECGOST3410ParameterSpec)algParamSpec).setWrapOID(cekWrapAlgOid);

      // Sets NULL algorithm parameters on the sender public key before that key is encoded into
      // the originator info below.
      if (senderPublicKey instanceof JDKECGOST3410PublicKey)
      {
        ((JDKECGOST3410PublicKey)senderPublicKey).setAlgorithmParameters(new DERNull());
      }
    }

    try
    {
      // Parameter errors from init are rethrown as InvalidKeyException, matching this method's
      // declared exceptions.
      agreement.init(senderPrivKey, algParamSpec, random);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      throw new InvalidKeyException("could not init key agreement: " + e);
    }

    // A single, final phase with the recipient certificate's public key.
    agreement.doPhase(recipientCert.getPublicKey(), true);

    try
    {
      // The originator public key is rebuilt from the sender key's SubjectPublicKeyInfo: its
      // algorithm OID and parameters plus the raw key bits.
      SubjectPublicKeyInfo originatorKeyInfo = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(senderPublicKey.getEncoded()));
      OriginatorIdentifierOrKey originator = new OriginatorIdentifierOrKey(new OriginatorPublicKey(
        new AlgorithmIdentifier(originatorKeyInfo.getAlgorithmId().getObjectId(),
        originatorKeyInfo.getAlgorithmId().getParameters()), originatorKeyInfo.getPublicKeyData().getBytes()));
      // generateSecret is asked for a key of the wrap algorithm, so the derived secret becomes the
      // key-encryption key used by wrapKey; the sender public key is stored as the ephemeral key.
      KeyRecipient recipient = new KeyRecipient(agreement.generateSecret(cekWrapAlgOid), agreementOid, cekWrapAlgOid, originator,
        recipientCert, senderPublicKey, ukm, ephemeral);
      recipients.add(recipient);
    }
    catch (IOException e)
    {
      throw new InvalidKeyException("cannot extract originator public key: " + e);
    }
  }

  /**
  Добавляет сертификат получателя.
  @param cert сертификат получателя.
  @throws IllegalArgumentException если сертификат не пригоден для обмена ключами.
  */
  public void addKeyTransRecipient(X509Certificate cert) throws IllegalArgumentException
  {
    // The certificate constructor records the recipient public key, which routes this recipient
    // through the key-transport branch of wrapKey.
    KeyRecipient recipient = new KeyRecipient(cert);
    recipients.add(recipient);
  }

  /**
  Добавляет получателя.
  @param recipientCert сертификат получателя.
  @param rnd генератор последовательностей случайных и псевдослучайных чисел.
  @throws IllegalArgumentException если аргумент <code>recipientCert</code> равен <code>null</code>.
  @throws NoSuchAlgorithmException если алгоритм недоступен в провайдере.
  @throws InvalidAlgorithmParameterException если значения, содержащиеся в параметрах, некорректны.
  @throws NoSuchProviderException если используемый провайдер недоступен.
  @throws InvalidKeyException если возникла проблема с определения ключа.
  */
  public void addRecipient(X509Certificate recipientCert, SecureRandom rnd) throws NoSuchAlgorithmException,
    InvalidAlgorithmParameterException, NoSuchProviderException, InvalidKeyException
  {
    if (recipientCert == null)
      throw new IllegalArgumentException("recipient's certificate are required.");

    // A null per-call source falls back to the generator's own random field.
    if (rnd == null)
      rnd = random;

    PublicKey pubKey = recipientCert.getPublicKey();
    String encKeyAlgName = pubKey.getAlgorithm();
    // Default wrap OID for the current content algorithm; each GOST branch below assigns its own
    // wrap OID.
    String wrapOid = getKeyWrapOid();

    KeyPair senderKeyPair;
    String agreementOid;

    // Dispatches on the JCA algorithm name of the recipient key: "RSA", "ECGOST3410", or any name
    // starting with "GOSTR3410-2012".
    if (encKeyAlgName.equals("RSA"))
    {
      addKeyTransRecipient(recipientCert);
    }
    else if (encKeyAlgName.equals("ECGOST3410"))
    {
      // A new sender key pair is generated on the recipient's named curve for each call.
      PublicKey senderPublic = (JDKECGOST3410PublicKey)pubKey;
      String name = ((JDKECGOST3410PublicKey)senderPublic).getParameters().getName();
      ECParameterSpec spec = new ECGOST3410ParameterSpec(name);

      KeyPairGenerator kpg = KeyPairGenerator.getInstance(encKeyAlgName, "SC");
      kpg.initialize(spec, rnd);

      senderKeyPair = kpg.genKeyPair();

      // Keeps a configured S-box name and substitutes "E-ISO" only when none is set.
      setSboxName(this.getSboxName() != null ? this.getSboxName() : "E-ISO");

      // This check runs after the key pair is generated; any content OID other than
      // gost28147CfbOid is rejected for these keys.
      if (!contentOid.equals(gost28147CfbOid))
        throw new NoSuchAlgorithmException("inappropriate content encryption algorithm: " + contentOid);

      // Non-CryptoPro curves use the single-pass cofactor KDF agreement with the E-A wrap.
      // CryptoPro curves use the 2001 agreement OIDs with the CryptoPro key wrap.
      if (!spec.isCryptoPro())
      {
        agreementOid = ecdhSinglePassCofactorR3411KdfOid;
        wrapOid = cmsGost28147WrapOid;
      }
      else
      {
        agreementOid = useCryptoPro ? gostR3410_2001Oid : gostR3410_2001CryptoProEsdhOid;
        wrapOid = gost28147KeyWrapOid;
      }

      // useCryptoPro is passed as the ephemeral flag, so with the default true, wrapKey emits a
      // key-transport structure for this recipient.
      addKeyAgreeRecipient(agreementOid, senderKeyPair.getPrivate(), senderKeyPair.getPublic(),
        rnd, recipientCert, wrapOid, "SC", useCryptoPro);
    }
    else if (encKeyAlgName.startsWith("GOSTR3410-2012"))
    {
      // Получаем параметры из публичного ключа
      PublicKey senderPublic = (JDKECGOST3410PublicKey)pubKey;
      String name = ((JDKECGOST3410PublicKey)senderPublic).getParameters().getName();
      // The spec takes the recipient's curve name. Below, exactly "GOSTR3410-2012-256" picks the
      // 256-bit digest parameter set, and every other name with this prefix picks the 512-bit one.
      ECParameterSpec spec = new ECGOST3410ParameterSpec(name);

      // Устанавливаем алгоритм хэширования
      ((ECGOST3410ParameterSpec)spec).setDigestParamSetOID((encKeyAlgName.equals("GOSTR3410-2012-256") ?
        TC26ObjectIdentifiers.tc26_gost3411_2012_256 : TC26ObjectIdentifiers.tc26_gost3411_2012_512).getId());

      // Генерируем ключ
      KeyPairGenerator kpg = KeyPairGenerator.getInstance(encKeyAlgName, "SC");
      kpg.initialize(spec, rnd);

      senderKeyPair = kpg.genKeyPair();

      // Подбираем подходящие значения и выполняем обмен
      if (!contentOid.equals(gost28147CfbOid))
      {
        // Для Кузнечика и Магмы используется экспорт ключа KExp15
        if (contentOid.equals(kuznyechikCtrAcpkmOid) || contentOid.equals(kuznyechikCtrAcpkmOmacOid))
          wrapOid = kuznyechikWrapKexp15Oid;
        else if (contentOid.equals(magmaCtrAcpkmOid) || contentOid.equals(magmaCtrAcpkmOmacOid))
          wrapOid = magmaWrapKexp15Oid;
        else
          throw new NoSuchAlgorithmException("inappropriate content encryption algorithm: " + contentOid);

        // Example: with contentOid set to magmaCtrAcpkmOid, wrapOid becomes magmaWrapKexp15Oid and
        // the agreement is "KEGGOSTR3410-2012", which makes addKeyAgreeRecipient draw a 32-byte
        // UKM.
        agreementOid = "KEGGOSTR3410-2012";
      }
      else
      {
        // GOST 28147-89 content uses the 256-bit TC26 agreement OID whatever the key size, so the
        // UKM is 8 bytes; useCryptoPro picks between the two 28147 key-wrap OIDs.
        agreementOid = tc26Agreement256Oid;
        wrapOid = useCryptoPro ? gost28147KeyWrapOid : gost28147KeyWrapNoneOid;
      }

      addKeyAgreeRecipient(agreementOid, senderKeyPair.getPrivate(), senderKeyPair.getPublic(), rnd, recipientCert,
        wrapOid, "SC", useCryptoPro);
    }
    else
    {
      // No recipient is added for an unsupported key algorithm.
      throw new NoSuchAlgorithmException("unknown or unsupported algorithm: " + encKeyAlgName);
    }

  }

  /**
  Устанавливает признак использования ключей CryptoPro.
  @param useKeyCryptoPro использовать ключи CryptoPro.
  */
  public void setUseCryptoPro(boolean useKeyCryptoPro)
  {
    // Affects only recipients added after the call, since addRecipient reads the flag at that
    // time.
    this.useCryptoPro = useKeyCryptoPro;
  }

  /**
  Получает номер алгоритма шифрования данных.
  @return номер алгоритма шифрования данных.
  */
  public String getContentOid()
  {
    return contentOid;
  }

  /**
  Установить тип данных в ContentInfo.
  @param oid номер типа данных.
  */
  public void setContentType(String oid)
  {
    contentType = oid;
  }

  /**
  Добавляет получателя.
  @param recipientCert сертификат получателя.
  @throws IllegalArgumentException если аргумент <code>recipientCert</code> равен <code>null</code>.
  @throws NoSuchAlgorithmException если алгоритм недоступен в провайдере.
  @throws InvalidAlgorithmParameterException если значения, содержащиеся в параметрах, некорректны.
  @throws NoSuchProviderException если используемый провайдер недоступен.
  @throws InvalidKeyException если возникла проблема с определения ключа.
  @see #addRecipient(X509Certificate recipientCert, SecureRandom rnd)
  */
  public void addRecipientDefault(X509Certificate recipientCert) throws NoSuchAlgorithmException,
    InvalidAlgorithmParameterException, NoSuchProviderException, InvalidKeyException
  {
    // Passing null makes addRecipient use the generator's own random field.
    addRecipient(recipientCert, null);
  }

  /**
   * Returns the content type OID string, which is the default unless setContentType replaced it.
   */
  public String getContentType()
  {
    return contentType;
  }

  /**
  Устанавливает имя набора подставок для ГОСТ 28147-89.
  @param sboxName имя набора подставок.
  */
  public void setSboxName(String sboxName)
  {
    // Stored as given; addRecipient replaces a null value with "E-ISO" only when it handles an
    // ECGOST3410 recipient.
    this.sboxName = sboxName;
  }

  /**
  Получить датчик случайных и псевдослучайных чисел.
  */
  public SecureRandom getRandom()
  {
    return random;
  }

  /**
  Получить имя набора подставок для ГОСТ 28147-89.
  */
  public String getSboxName()
  {
    return this.sboxName;
  }

  /**
  Объект, содержащий информацию о получателе.
  */
  protected class KeyRecipient
  {
    /**
     * Set when the wrap OID has the 1.2.643.2.2 prefix; wrapKey also sets it from the first
     * parameter OID, and it selects the EncryptedKey wrapping path.
     */
    boolean cryptoProKey = false;

    /**
     * addRecipient passes useCryptoPro here. In wrapKey, true yields a key-transport RecipientInfo
     * and false a key-agreement one.
     */
    boolean ephemeral = false;

    OriginatorIdentifierOrKey originatorInfo;

    /**
     * Identifies the recipient in the KEK branch of wrapKey.
     */
    KekIdentifier originatorKeyId;

    X509Certificate certificate;

    /**
     * Key under which wrapKey wraps the content key in every branch except key transport.
     */
    SecretKey keyEncryptionKey;

    /**
     * For agreement recipients this is the sender's generated public key, embedded in the
     * CryptoPro and TC26 transport structures.
     */
    PublicKey ephemeralPublicKey;

    /**
     * Written into the RecipientInfo. It comes from the certificate for key transport and from the
     * agreement constructor otherwise; wrapKey replaces it on the CryptoPro agreement and password
     * paths.
     */
    AlgorithmIdentifier keyEncAlgorithm;

    String wrapOid;

    /**
     * UKM from addKeyAgreeRecipient; its length depends on the agreement OID.
     */
    byte[] ukm;

    /**
     * Set by wrapKey only on the TC26 wrap path and the CryptoPro agreement path.
     */
    ASN1OctetString ukmOctets;

    /**
     * When non-null, it routes wrapKey to the password branch.
     */
    AlgorithmIdentifier passwordKeyId;

    /**
     * Identifies a key-transport recipient that has no certificate.
     */
    ASN1OctetString subjectKeyId;

    /**
     * Set only by the certificate constructor; a non-null value sends wrapKey to the key-transport
     * branch.
     */
    PublicKey recipientPublicKey;

    /**
     * Builds a key-transport recipient. It records the certificate and its public key and takes
     * the key-encryption algorithm from the certificate's SubjectPublicKeyInfo, which later names
     * the wrapping cipher. Parse failures become IllegalArgumentException.
     */
    KeyRecipient(X509Certificate cert)
    {
      certificate = cert;
      recipientPublicKey = cert.getPublicKey();
      try
      {
        TBSCertificateStructure tbsCert = TBSCertificateStructure.getInstance(
          ASN1Object.fromByteArray(cert.getTBSCertificate()));
        keyEncAlgorithm = tbsCert.getSubjectPublicKeyInfo().getAlgorithmId();
      }
      catch (IOException e)
      {
        throw new IllegalArgumentException("can't extract key algorithm from this cert");
      }
      catch (CertificateEncodingException e)
      {
        throw new IllegalArgumentException("can't extract tbs structure from this cert");
      }
    }

    /**
     * Builds a key-agreement recipient; keyEncAlgorithm is keyAgreeOid over a SEQUENCE set by the
     * wrap OID. With the 1.2.643.2.2 prefix it holds a CryptoPro parameter OID and the UKM, plus
     * the encoded ephemeral key when ephemeral. Under the TC26 wrap arc it holds only the
     * agreement OID for the key size, and the wrap OID becomes the outer OID. Otherwise it holds
     * the wrap OID, followed by NULL for OIDs in keyWrapOids.
     */
    public KeyRecipient(SecretKey keyEncryptionKey, String keyAgreeOid, String wrapOid,
        OriginatorIdentifierOrKey originatorInfo, X509Certificate certificate,
        PublicKey ephemeralPublicKey, byte[] ukm, boolean ephemeral)
    {
      ASN1EncodableVector alg = new ASN1EncodableVector();
      this.ukm = ukm;
      this.ephemeralPublicKey = ephemeralPublicKey;
      this.ephemeral = ephemeral;

      if (wrapOid.startsWith("1.2.643.2.2"))
      {
        cryptoProKey = true;

        if (!ephemeral)
        {
          alg.add(CryptoProObjectIdentifiers.gost28147_89_CryptoPro_A);
        }
        else
        {
          alg.add(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_A);
          alg.add(new DEROctetString(ephemeralPublicKey.getEncoded()));
        }

        alg.add(new DEROctetString(ukm));
      }
      else if (wrapOid.startsWith(TC26ObjectIdentifiers.tc26_wrap.getId()))
      {
        DERObjectIdentifier agreement_oid = null;

        // The agreement OID follows the sender key's algorithm name, so a "GOSTR3410-2012-512" key
        // yields the 512-bit agreement; any other name is rejected.
        if (ephemeralPublicKey.getAlgorithm().equals("GOSTR3410-2012-256"))
          agreement_oid = new DERObjectIdentifier(TC26ObjectIdentifiers.tc26_agreement_gost3410_12_256.getId());
        else if (ephemeralPublicKey.getAlgorithm().equals("GOSTR3410-2012-512"))
          agreement_oid = new DERObjectIdentifier(TC26ObjectIdentifiers.tc26_agreement_gost3410_12_512.getId());
        else
          throw new IllegalArgumentException("inconsistent key type: " + ephemeralPublicKey.getAlgorithm());

        alg.add(agreement_oid);

        // Идентификатором алгоритма служит номер алгоритма экспорта ключа
        keyAgreeOid = wrapOid;
      }
      else
      {
        alg.add(new DERObjectIdentifier(wrapOid));
        if (keyWrapOids.contains(wrapOid))
        {
          alg.add(DERNull.INSTANCE);
        }
      }

      this.keyEncryptionKey = keyEncryptionKey;
      // Reassigning keyAgreeOid above changes only the local parameter, so it affects this
      // algorithm identifier and nothing the caller holds.
      keyEncAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(keyAgreeOid), new DERSequence(alg));
      this.wrapOid = wrapOid;
      this.originatorInfo = originatorInfo;
      this.certificate = certificate;
    }

    /**
    Шифрует ключ шифрования данных для получателя.
    */
    RecipientInfo wrapKey(SecretKey encryptionKey, String sboxName, SecureRandom rnd, String provider)
        throws IOException, GeneralSecurityException
    {
      // The branch is chosen by which field is set, checked in this order: recipient public key
      // (key transport), originator info (key agreement), password key id, and finally KEK.
      if (recipientPublicKey != null)
      {
        Cipher keyCipher = null;
        DEROctetString keyOct;

        keyCipher = cipherHelper.createCipher(keyEncAlgorithm.getObjectId().getId(), provider);

        try
        {
          // Wrap mode is tried first. If init or wrap throws, the cipher is re-initialized for
          // encryption and the raw encoded content key is encrypted instead.
          keyCipher.init(Cipher.WRAP_MODE, recipientPublicKey);
          keyOct = new DEROctetString(keyCipher.wrap(encryptionKey));
        }
        catch (Exception e)
        {
          keyCipher.init(Cipher.ENCRYPT_MODE, recipientPublicKey);
          keyOct = new DEROctetString(keyCipher.doFinal(encryptionKey.getEncoded()));
        }

        // A certificate gives an issuer-and-serial identifier read from its TBS part; without one,
        // the subject key id is used.
        if (certificate != null)
        {
          TBSCertificateStructure tbsCert = TBSCertificateStructure.getInstance(
            new ASN1InputStream(certificate.getTBSCertificate()).readObject());

          IssuerAndSerialNumber issuerSerial = new IssuerAndSerialNumber(tbsCert.getIssuer(),
            tbsCert.getSerialNumber().getValue());

          return new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(issuerSerial),
            keyEncAlgorithm, keyOct));
        }
        else
        {
          return new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(subjectKeyId),
              keyEncAlgorithm, keyOct));
        }
      }
      else if (originatorInfo != null)
      {
        // The first element of the key-encryption parameters is read as an OID; one with the
        // 1.2.643.2.2 prefix switches to the CryptoPro path.
        ASN1Sequence s = ASN1Sequence.getInstance(keyEncAlgorithm.getParameters());

        DERObjectIdentifier oid = DERObjectIdentifier.getInstance(s.getObjectAt(0));
        if (oid.getId().startsWith("1.2.643.2.2"))
          cryptoProKey = true;

        // The wrap cipher is created from the stored wrap OID.
        Cipher keyCipher = cipherHelper.createWrapCipher(wrapOid, provider);
        byte[] secret = null;
        EncryptedKey encKey = null;

        if (!cryptoProKey)
        {
          if (wrapOid.startsWith(TC26ObjectIdentifiers.tc26_wrap.getId()))
          {
            ukmOctets = new DEROctetString(ukm);

            // The IV is a slice of the UKM starting at offset 24: 8 bytes for the Kuznyechik
            // KExp15 wrap and 4 for any other TC26 wrap. With the 32-byte UKM drawn for the KEG
            // agreement, Kuznyechik takes bytes 24 to 31 and Magma bytes 24 to 27.
            AlgorithmParameterSpec spec = new IvParameterSpec(ukm, 24,
              wrapOid.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_wrap_kexp15.getId())
                ? 8 : 4
              );

            keyCipher.init(Cipher.WRAP_MODE, keyEncryptionKey, spec);
          }
          else if (wrapOid.startsWith("1.3.6.1.4.1.5849"))
          {
          	// Under this arc, the two DalteVan wrap OIDs force their own S-box ("E-A" or
          	// "E-DEFAULT") and override the caller's name. Other OIDs under the arc keep the
          	// passed sboxName.
          	if (wrapOid.equals(DalteVanObjectIdentifiers.cmsGost28147Wrap.getId()))
          		sboxName = "E-A";
          	else if (wrapOid.equals(DalteVanObjectIdentifiers.cmsGostWrap.getId()))
          		sboxName = "E-DEFAULT";
          	
            keyCipher.init(Cipher.WRAP_MODE, keyEncryptionKey, new GOST28147ParameterSpec(sboxName));
          }
          else
          {
            // Other wraps use the cipher with no extra parameters.
            keyCipher.init(Cipher.WRAP_MODE, keyEncryptionKey);
          }

          secret = keyCipher.wrap(encryptionKey);
        }
        else
        {
          // An S-box name unknown to GOST28147NamedParameters falls back to "E-ISO" before it is
          // used for the wrap parameters and the S-box OID lookups below.
          if (GOST28147NamedParameters.getByName(sboxName) == null)
            sboxName = "E-ISO";

          // For the agreement form the algorithm identifier is rebuilt. Its outer OID is kept, and
          // its parameters become the wrap OID with the S-box OID, replacing the sequence set by
          // the constructor.
          if (!ephemeral)
          {
            DERObjectIdentifier gost28147SBoxId = GOST28147NamedParameters.getByName(sboxName);

            AlgorithmIdentifier alg = new AlgorithmIdentifier(new DERObjectIdentifier(wrapOid),
              new DERSequence(gost28147SBoxId));

            keyEncAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(keyEncAlgorithm.getObjectId().getId()), alg);
            ukmOctets = new DEROctetString(ukm);
          }

          // The UKM is passed together with the S-box name as the GOST 28147-89 wrap parameters.
          keyCipher.init(Cipher.WRAP_MODE, keyEncryptionKey, new GOST28147ParameterSpec(sboxName, ukm));

          byte[] wrappedKeyBlock = keyCipher.wrap(encryptionKey);

          // The wrapped block is split at fixed offsets: bytes 8 to 39 become the 32-byte
          // encrypted key and bytes 40 to 43 the 4-byte MAC. The first 8 bytes are not copied, and
          // the block must be at least 44 bytes long.
          byte[] encryptedKeyTemp = new byte[32];
          byte[] macKeyTemp = new byte[4];

          System.arraycopy(wrappedKeyBlock, 8, encryptedKeyTemp, 0, encryptedKeyTemp.length);
          System.arraycopy(wrappedKeyBlock, 40, macKeyTemp, 0, macKeyTemp.length);

          encKey = new EncryptedKey(new DEROctetString(encryptedKeyTemp), new DEROctetString(macKeyTemp));

          // secret holds the encoded EncryptedKey for the agreement form; the ephemeral path below
          // uses encKey directly.
          secret = encKey.getEncoded();
        }

        // Agreement form: a single RecipientEncryptedKey identified by the certificate's issuer
        // and serial number, alongside the originator key, UKM octets and key-encryption
        // algorithm.
        if (!ephemeral)
        {
          DEROctetString encryptedKey = new DEROctetString(secret);

          RecipientEncryptedKey rKey = new RecipientEncryptedKey(new KeyAgreeRecipientIdentifier(
            new IssuerAndSerialNumber(PrincipalUtil.getIssuerX509Principal(certificate), certificate.getSerialNumber())), encryptedKey);

          return new RecipientInfo(new KeyAgreeRecipientInfo(originatorInfo, ukmOctets, keyEncAlgorithm, new DERSequence(rKey)));
        }
        else
        {
          // Transport form: the wrapped key is packed into a transport structure whose encoding
          // becomes the encrypted key of a KeyTransRecipientInfo addressed by issuer and serial
          // number.
          Gost3410_TransportParameters params = null;
          ASN1Encodable transportParams = null;

          // For CryptoPro, the S-box OID, ephemeral public key and UKM form the transport
          // parameters next to the EncryptedKey.
          if (cryptoProKey)
          {
            params = new Gost3410_TransportParameters(
              GOST28147NamedParameters.getByName(sboxName), ephemeralPublicKey, new DEROctetString(ukm));
            transportParams = new Gost3410_KeyTransport(encKey, params);
          }
          else
          {
            // TC26 wraps return early with keyEncAlgorithm, whose outer OID is the wrap OID set by
            // the constructor.
            if (wrapOid.startsWith(TC26ObjectIdentifiers.tc26_wrap.getId()))
            {
              transportParams = new GostR3410_2012KeyTransport(new DEROctetString(secret), ephemeralPublicKey, new DEROctetString(ukm));

              IssuerAndSerialNumber recipient = new IssuerAndSerialNumber(
                PrincipalUtil.getIssuerX509Principal(certificate), certificate.getSerialNumber());

              DEROctetString encryptedKey = new DEROctetString(transportParams.getDEREncoded());

              return new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(recipient), keyEncAlgorithm, encryptedKey));
            }
            else
            {
              // Any other wrap packs the agreement fields into a KeyTransportInfo.
              transportParams = new KeyTransportInfo(originatorInfo, ukmOctets, keyEncAlgorithm, new DEROctetString(secret));
            }
          }

          IssuerAndSerialNumber recipient = new IssuerAndSerialNumber(
            PrincipalUtil.getIssuerX509Principal(certificate), certificate.getSerialNumber());

          // CryptoPro structures are written with getEncoded, the others with getDEREncoded.
          DEROctetString encryptedKey = new DEROctetString(
            cryptoProKey ? transportParams.getEncoded() : transportParams.getDEREncoded());

          RecipientInfo info = null;
          // The non-CryptoPro path labels the recipient info with the certificate's own public-key
          // algorithm. The CryptoPro path uses the algorithm identifier of the ephemeral key in
          // the transport parameters.
          if (!cryptoProKey)
          {
            TBSCertificateStructure tbsCert = TBSCertificateStructure.getInstance(
              new ASN1InputStream(certificate.getTBSCertificate()).readObject());

            info = new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(recipient), tbsCert.getSubjectPublicKeyInfo().getAlgorithmId(), encryptedKey));
          }
          else
          {
            info = new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(recipient), params.getEphemeralPublicKey().getAlgorithmId(), encryptedKey));
          }

          return info;
        }
      }
      else if (passwordKeyId != null)
      {
        // Password branch: the wrap cipher is looked up from the KEK's algorithm name. That name
        // and the cipher's IV become the parameters of the PWRI KEK algorithm identifier,
        // replacing keyEncAlgorithm.
        Cipher keyCipher = cipherHelper.createCipher(
          cipherHelper.getKeyWrapAlgorithm(keyEncryptionKey.getAlgorithm()), provider);

        keyCipher.init(Cipher.WRAP_MODE, keyEncryptionKey);

        DEROctetString keyOct = new DEROctetString(keyCipher.wrap(encryptionKey));

        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERObjectIdentifier(keyEncryptionKey.getAlgorithm()));
        // Records the IV the cipher chose at init, since none was supplied.
        v.add(new DEROctetString(keyCipher.getIV()));

        keyEncAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_alg_PWRI_KEK, new DERSequence(v));

        return new RecipientInfo(new PasswordRecipientInfo(passwordKeyId, keyEncAlgorithm, keyOct));
      }
      else
      {
        // KEK branch: the cipher named by keyEncAlgorithm wraps the content key under the
        // key-encryption key, and originatorKeyId identifies the recipient.
        Cipher keyCipher = cipherHelper.createCipher(keyEncAlgorithm.getObjectId().getId(), provider);
        keyCipher.init(Cipher.WRAP_MODE, keyEncryptionKey);
        DEROctetString keyEncKey = new DEROctetString(keyCipher.wrap(encryptionKey));

        return new RecipientInfo(
          new KekRecipientInfo(originatorKeyId, keyEncAlgorithm, keyEncKey));
      }
    }
  }
}
