package ru.daltevan.crypto.cms;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import ru.daltevan.cms.CMSSignedHelper;
import ru.daltevan.cms.CMSUtils;
import ru.daltevan.crypto.provider.JDKHSMPrivateKey;
import ru.daltevan.crypto.provider.JDKPKCS11PrivateKey;
import ru.daltevan.crypto.provider.MSCAPIPrivateKey;

/**
 * Signer used in CMS signed messages: a private key, the matching certificate,
 * a random number generator, the digest algorithm and flags controlling which
 * attributes and certificates are added to the message.
 * <P>
 * If key usage checking is enabled, only certificates with the
 * nonRepudiation bit set (or without a keyUsage extension) are accepted and a
 * missing SecureRandom is replaced by a new one.
 * </P>
 * 
 * @see java.security.PrivateKey
 */
public class Signer {

  /**
   * X.509 certificate whose public key matches <code>privateKey</code>.
   */
  private X509Certificate certificate;

  /**
   * Digest algorithm OID. Initialized with the default digest for the
   * certificate.
   * 
   * @see #getDigest()
   * @see #setDigest(String)
   */
  private String digest;

  /**
   * Timestamp to be used for <code>contentTimeStamp</code> attribute
   * 
   * @see #getContentTimeStamp()
   * @see #setContentTimeStamp(byte[])
   */
  private byte[] contentTimeStamp;

  /**
   * Indicates whether signer should add <code>contentType</code> attribute
   * to the collection of signed attributes.
   * 
   * @see #isAddContentType()
   * @see #setAddContentType(boolean)
   */
  private boolean addContentType;

  /**
   * Indicates whether signer should add X.509 signer certificate to the
   * collection of associated certificates for <code>SignedData</code>
   * message.
   * 
   * @see #isAddSignerCertificate()
   * @see #setAddSignerCertificate(boolean)
   */
  private boolean addSignerCertificate;

  /**
   * Indicates whether signer should add <code>SigningTime</code> attribute to
   * the collection of signed attributes.
   * 
   * @see #isAddSigningTime()
   * @see #setAddSigningTime(boolean)
   */
  private boolean addSigningTime;

  /**
   * Indicates whether signer should add <code>SigningCertificate</code>
   * attribute to the collection of signed attributes.
   * 
   * @see #isAddSigningCertificate()
   * @see #setAddSigningCertificate(boolean)
   */
  private boolean addSigningCertificate;

  /**
   * Indicates whether signer should add <code>SigningCertificateV2</code>
   * attribute to the collection of signed attributes.
   * 
   * @see #isAddSigningCertificateV2()
   * @see #setAddSigningCertificateV2(boolean)
   */
  private boolean addSigningCertificateV2;

  /**
   * Private key for signature generation.
   * 
   * @see #getPrivateKey()
   */
  private PrivateKey privateKey;

  /**
   * Random number generator used by the signature algorithm.
   * 
   * @see #getRandom()
   */
  private SecureRandom random;

  /**
   * Constructs new <code>Signer</code> object with specified parameters.
   * 
   * @param key
   *          key for signature generation.
   * @param cert
   *          certificate containing matching public key.
   * @param random
   *          (possibly <code>null</code>) secure random number generator.
   * @throws IllegalArgumentException
   *           if <code>key</code> or <code>cert</code> is <code>null</code>
   *           or the algorithms of certificate and private key differ.
   * @throws InappropriateKeyUsageException
   *           if key usage checking is enabled and the nonRepudiation bit of
   *           the certificate is not set.
   */
  public Signer(PrivateKey key, X509Certificate cert,
      SecureRandom random) {
    ProductInfo.checkEvaluation();
    if (key == null)
      throw new IllegalArgumentException("key parameter is null");
    if (cert == null)
      throw new IllegalArgumentException("certificate parameter is null");
    // Key usage checking is a global switch in CMSUtils, not a per-signer setting.
    if (CMSUtils.isCheckKeyUsage()) {
      // getKeyUsage returns null when the certificate has no keyUsage extension; such certificates
      // pass. Index 1 is the nonRepudiation bit in X.509 KeyUsage order.
      boolean keyUsage[] = cert.getKeyUsage();
      if (keyUsage != null && !keyUsage[1])
        throw new InappropriateKeyUsageException(
            "inappropriate key usage: nonRepudiation bit required");
      // A default generator is supplied only when checking is enabled. Otherwise random may remain
      // null here and in getRandom().
      if (random == null)
        random = new SecureRandom();
    }
    // The stored key is whatever CMSUtils.getPrivateKey returns. The algorithm comparison and the
    // token class tests below use the caller's original key.
    privateKey = CMSUtils.getPrivateKey(key);
    certificate = cert;
    this.random = random;
    String pubAlgId = CMSSignedHelper.getAlgorithmIdentifier(cert
        .getPublicKey());
    String privAlgId = CMSSignedHelper.getAlgorithmIdentifier(key);
    // Algorithm identifiers of the certificate's public key and the private key must be equal
    // strings, otherwise construction fails.
    if (!privAlgId.equals(pubAlgId))
      throw new IllegalArgumentException(
          "certificate and private key algorithms mismatch: " + pubAlgId
              + " vs. " + privAlgId);
    // The default digest is derived from the certificate. setDigest may replace it later without
    // validation.
    digest = CMSSignedHelper.INSTANCE
        .getDefaultDigestOID(certificate);
    // For keys of these three classes the random generator check is skipped. For all other keys it
    // runs only when the public key is GOST R 34.10; random may still be null at this point if key
    // usage checking is disabled.
    if (key instanceof JDKPKCS11PrivateKey
        || key instanceof JDKHSMPrivateKey
        || key instanceof MSCAPIPrivateKey) {
      // token-backed keys: the random generator is not checked
    } else {
      if (CMSSignedHelper.isGost3410(pubAlgId))
        CMSUtils.checkSecureRandom(random);
    }
    // Defaults: contentType, signingTime, the signer certificate and SigningCertificateV2 are on;
    // SigningCertificate is off. The flags are independent, so SigningCertificate and
    // SigningCertificateV2 may both be enabled.
    addContentType = true;
    addSigningTime = true;
    addSignerCertificate = true;
    addSigningCertificateV2 = true;
    addSigningCertificate = false;
  }

  /**
   * Returns certificate for signature verification associated with this
   * signer object.
   * 
   * @return certificate for signature verification.
   */
  public X509Certificate getCertificate() {
    return certificate;
  }

  /**
   * Returns <code>ContentTimeStamp</code> value if defined or
   * <code>null</code> if it was not previously set.
   * 
   * @see #setContentTimeStamp(byte[])
   * @return DER-encoded timestamp.
   */
  public byte[] getContentTimeStamp() {
    // The stored array itself is returned, not a copy, so changes by the caller alter this
    // signer's timestamp.
    return contentTimeStamp;
  }

  /**
   * Returns digest algorithm identifier.
   * 
   * @return OID-notated digest algorithm identifier.
   * @see #setDigest(String)
   */
  public String getDigest() {
    return digest;
  }

  /**
   * Returns internal private key object.
   * 
   * @return implementation of interface <code>PrivateKey</code>.
   */
  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  /**
   * Returns random number generator of this signer.
   * 
   * @return random number generator; possibly <code>null</code> if none was
   *         supplied and key usage checking is disabled.
   */
  public SecureRandom getRandom() {
    return random;
  }

  /**
   * Checks whether <code>contentType</code> attribute is to be included into
   * signature.
   * 
   * @return whether or not <code>contentType</code> attribute is added to
   *         signed attributes.
   */
  public boolean isAddContentType() {
    return addContentType;
  }

  /**
   * Checks whether the X.509 signer certificate is to be added to the
   * <code>SignedData</code> message.
   * 
   * @return whether or not signer certificate is added to the message.
   */
  public boolean isAddSignerCertificate() {
    return addSignerCertificate;
  }

  /**
   * Checks whether <code>SigningCertificate</code> attribute is to be
   * included into signature.
   * 
   * @return whether or not <code>SigningCertificate</code> attribute is added
   *         to signed attributes.
   */
  public boolean isAddSigningCertificate() {
    return addSigningCertificate;
  }

  /**
   * Checks whether <code>SigningCertificateV2</code> attribute is to be
   * included into signature.
   * 
   * @return whether or not <code>SigningCertificateV2</code> attribute is
   *         added to signed attributes.
   */
  public boolean isAddSigningCertificateV2() {
    return addSigningCertificateV2;
  }

  /**
   * Checks whether signing time attribute is to be included into signature.
   * 
   * @return whether or not signing time attribute is added to signed
   *         attributes.
   */
  public boolean isAddSigningTime() {
    return addSigningTime;
  }

  /**
   * Sets whether <code>contentType</code> attribute is included into
   * signature. By default, this attribute is added.
   * 
   * @param add
   *          if <code>false</code>, signature will have no
   *          <code>contentType</code> attribute.
   */
  public void setAddContentType(boolean add) {
    addContentType = add;
  }

  /**
   * Sets whether signer certificate is added to the message. By default, it
   * is added.
   * 
   * @param add
   *          if <code>false</code>, signer certificate is not added.
   */
  public void setAddSignerCertificate(boolean add) {
    addSignerCertificate = add;
  }

  /**
   * Sets whether <code>SigningCertificate</code> attribute is included into
   * signature. By default, this attribute is not added.
   * 
   * @param add
   *          if <code>false</code>, signature will have no
   *          <code>SigningCertificate</code> attribute.
   */
  public void setAddSigningCertificate(boolean add) {
    addSigningCertificate = add;
  }

  /**
   * Sets whether <code>SigningCertificateV2</code> attribute is included into
   * signature. By default, this attribute is added.
   * 
   * @param add
   *          if <code>false</code>, signature will have no
   *          <code>SigningCertificateV2</code> attribute.
   */
  public void setAddSigningCertificateV2(boolean add) {
    addSigningCertificateV2 = add;
  }

  /**
   * Sets whether signing time attribute is included into signature. By
   * default, this attribute is added.
   * 
   * @param add
   *          if <code>false</code>, signature will have no signing time
   *          attribute.
   */
  public void setAddSigningTime(boolean add) {
    addSigningTime = add;
  }

  /**
   * Associates given timestamp with this signer. A copy of the array is
   * stored.
   * 
   * @param timestamp
   *          (possibly <code>null</code>) DER-encoded timestamp.
   */
  public void setContentTimeStamp(byte[] timestamp) {
    // A copy is stored so that later changes to the caller's array do not affect this signer.
    if (timestamp != null)
      contentTimeStamp = timestamp.clone();
    else
      contentTimeStamp = null;
  }

  /**
   * Sets digest algorithm. The value is not checked.
   * 
   * @param algOID
   *          (possibly <code>null</code>) name of the algorithm in form of dot-
   *          notated OID.
   */
  public void setDigest(String algOID) {
    // Any string, including null or a non-OID value, is accepted as is.
    digest = algOID;
  }
}
