package ru.daltevan.crypto.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import ru.daltevan.cms.CMSInternalException;
import ru.daltevan.cms.CMSProcessableByteArray;
import ru.daltevan.cms.CMSUtils;
import ru.daltevan.cms.SignerId;
import ru.daltevan.cms.SignerInformation;

/**
 * Wrapper for a <code>SignerInfo</code> object contained in CMS messages.
 * Provides access to signer data and allows addition and removal of its
 * unsigned attributes.
 */

public class SignerInfo {

  /**
   * Underlying internal implementation.
   */
  private SignerInformation signerInformation;

  /**
   * Wraps the given internal implementation.
   * 
   * @param signerInfo
   *          underlying internal implementation.
   */
  SignerInfo(SignerInformation signerInfo) {
    if (signerInfo == null)
      throw new IllegalArgumentException("null argument passed");
    signerInformation = signerInfo;
  }

  /**
   * Constructs <code>SignerInfo</code> from its DER encoding and the signed
   * content.
   * 
   * @throws IOException
   *           in case of errors encountered during parsing.
   * @throws IllegalArgumentException
   *           if either array is <code>null</code>.
   * @param signerInfo
   *          DER-encoded <code>SignerInfo</code> structure.
   * @param mac
   *          content bytes the signer info refers to.
   */
  SignerInfo(byte[] signerInfo, byte[] mac) throws IOException {
    if (signerInfo == null || mac == null)
      throw new IllegalArgumentException("null argument passed");
    // The signed content is wrapped as a byte-array processable; the other constructor arguments
    // are left null.
    org.bouncycastle.asn1.cms.SignerInfo signerInfoAsn1Object = org.bouncycastle.asn1.cms.SignerInfo
        .getInstance(signerInfo);
    signerInformation = new SignerInformation(signerInfoAsn1Object, null,
        new CMSProcessableByteArray(mac), null);
  }

  /**
   * Constructs new instance that wraps implementation of
   * <code>SignerInformation</code> supplied as argument.
   * 
   * @param signerInformation
   *          implementation of <code>SignerInformation</code>.
   * @return new instance of <code>SignerInfo</code>.
   * @throws NullPointerException
   *           if <code>signerInformation</code> is <code>null</code>.
   */
  public static SignerInfo getInstance(Object signerInformation) {
    // A null argument throws NullPointerException with this message. An argument that is not a
    // SignerInformation throws ClassCastException in the cast below.
    Objects.requireNonNull(signerInformation,
        "null parameter passed");
    return new SignerInfo((SignerInformation) signerInformation);
  }

  /**
   * Returns underlying implementation of <code>SignerInformation</code> object
   * referenced by this instance of <code>SignerInfo</code>.
   * 
   * @return implementation of <code>SignerInformation</code> object.
   */
  SignerInformation getSignerInformation() {
    return signerInformation;
  }

  /**
   * Adds <code>Attribute</code> to the list of unsigned attributes contained
   * within <code>SignerInfo</code> object.
   * 
   * @param attribute
   *          new object of class <code>Attribute</code> to be added.
   * @throws CMSException
   *           in case if error occurs within internal processing methods.
   */
  public void addUnsignedAttribute(Attribute attribute) throws CMSException {
    try {
      // The result of the call becomes the wrapped object. Instances obtained earlier through
      // getSignerInformation() are not updated.
      signerInformation = signerInformation.addUnsignedAttribute(
          new DERObjectIdentifier(attribute.getType()),
          attribute.getValue());
    } catch (CMSInternalException e) {
      throw new CMSException(e);
    }
  }

  /**
   * Returns string representation of <code>contentType</code> value.
   * 
   * @return string value of <code>contentType</code> identifier.
   */
  public String getContentType() {
    return signerInformation.getContentType();
  }

  /**
   * Returns digest algorithm OID of this <code>SignerInfo</code> in string
   * representation.
   * 
   * @return OID of algorithm used when calculating digest of signed values.
   */
  public String getDigestAlgorithm() {
    return signerInformation.getDigestAlgOID();
  }

  /**
   * Returns DER-encoded byte array containing representation of this
   * <code>SignerInfo</code> object.
   * 
   * @return DER-encoded byte array containing representation of this instance
   *         of <code>SignerInfo</code>.
   * @throws IOException
   *           in case of error during ASN.1 encoding.
   */
  public byte[] getEncoded() throws IOException {
    return signerInformation.toSignerInfo().getEncoded();
  }

  /**
   * Returns DER-encoded unsigned attributes of the given type. Each entry is
   * the encoding of the attribute type followed by the encoding of its value
   * set.
   * 
   * @param type
   *          OID of the attribute type.
   * @return list of DER-encoded byte arrays; <code>null</code> if
   *         <code>type</code> is <code>null</code> or no attribute of that
   *         type is present.
   */
  public List<byte[]> getEncodedUnsignedAttribute(String type) {
    if (type == null)
      return null;
    List<byte[]> resultList = new ArrayList<byte[]>();
    // With no unsigned attribute table at all, the list stays empty and null is returned.
    if (signerInformation.getUnsignedAttributes() != null) {
      DEREncodableVector attrs = signerInformation.getUnsignedAttributes()
          .toASN1EncodableVector();
      for (int idx = 0; idx < attrs.size(); idx++) {
        org.bouncycastle.asn1.cms.Attribute attr = org.bouncycastle.asn1.cms.Attribute
            .getInstance(attrs.get(idx));
        // Types are matched by exact dotted OID string, so the type argument must use the same
        // notation.
        if (type.equals(attr.getAttrType().getId())) {
          ASN1Encodable value = attr.getAttrValues();
          ByteArrayOutputStream data = new ByteArrayOutputStream();
          try {
            // Each entry is the DER attribute type followed by the DER value SET, i.e. the
            // contents of the Attribute SEQUENCE without its outer tag and length.
            data.write(attr.getAttrType().getDEREncoded());
            data.write(value.getDEREncoded());
            resultList.add(data.toByteArray());
          } catch (IOException ioe) {
          }
        }
      }
    }
    // An empty result is returned as null, not as an empty list, so callers must test for null.
    return resultList.isEmpty() ? null : resultList;
  }

  /**
   * Returns issuer of the signer certificate.
   * 
   * @return issuer of certificate associated with this <code>SignerInfo</code>
   *         object; <code>null</code> if the signer is identified by subject
   *         key identifier.
   */
  public X500Principal getIssuer() {
    return signerInformation.getSID().getIssuer();
  }

  /**
   * Returns message digest of this <code>SignerInfo</code>.
   * 
   * @return message digest associated with this <code>SignerInfo</code>.
   */
  public byte[] getMessageDigest() {
    return signerInformation.getMessageDigest();
  }

  /**
   * Returns serial number of the signer certificate.
   * 
   * @return serial number; <code>null</code> if the signer is identified by
   *         subject key identifier.
   */
  public BigInteger getSerialNumber() {
    return signerInformation.getSID().getSerialNumber();
  }

  /**
   * Returns raw signature value of this <code>SignerInfo</code>.
   * 
   * @return signature value.
   */
  public byte[] getSignature() {
    return signerInformation.getSignature();
  }

  /**
   * Returns signature algorithm OID of this <code>SignerInfo</code> in
   * string representation.
   * 
   * @return OID of algorithm used when generating signature.
   */
  public String getSignatureAlgorithm() {
    return signerInformation.getEncryptionAlgOID();
  }

  /**
   * Returns collection of signed attributes associated with this
   * <code>SignerInfo</code> object, one entry per attribute value.
   * 
   * @see #getUnsignedAttributes
   * @return collection of objects of type
   *         {@link ru.daltevan.crypto.cms.Attribute Attribute}
   */
  public Collection getSignedAttributes() {
    List resultList = new ArrayList();
    if (signerInformation.getSignedAttributes() != null) {
      DEREncodableVector attrs = signerInformation.getSignedAttributes()
          .toASN1EncodableVector();
      for (int idx = 0; idx < attrs.size(); idx++) {
        org.bouncycastle.asn1.cms.Attribute attr = org.bouncycastle.asn1.cms.Attribute
            .getInstance(attrs.get(idx));
        String type = attr.getAttrType().getId();
        // Each value becomes a separate entry, so an attribute with two values yields two
        // Attribute objects with the same type.
        for (Enumeration objects = attr.getAttrValues().getObjects(); objects
            .hasMoreElements();) {
          DEREncodable value = (DEREncodable) objects.nextElement();
          // Values are re-encoded in DER from the parsed objects.
          resultList.add(new Attribute(type, value.getDERObject()
              .getDEREncoded()));
        }
      }
    }
    return resultList;
  }

  /**
   * Returns signed attributes of the given type.
   * 
   * @param type
   *          OID of the attribute type; if <code>null</code>, all signed
   *          attributes are returned.
   * @see #getUnsignedAttributes
   * @return collection of objects of type
   *         {@link ru.daltevan.crypto.cms.Attribute Attribute}
   */
  public Collection getSignedAttributes(String type) {
    Collection allAttributes = getSignedAttributes();
    // A null type returns every signed attribute; the result list is freshly built on each call.
    if (type == null)
      return allAttributes;
    List requestedAttributes = new ArrayList();
    for (Iterator iterator = allAttributes.iterator(); iterator.hasNext();) {
      Attribute attribute = (Attribute) iterator.next();
      if (type.equals(attribute.getType()))
        requestedAttributes.add(attribute);
    }
    return requestedAttributes;
  }

  /**
   * Returns <code>SignerIdentifier</code> object that handles either
   * IssuerAndSerialNumber or SubjectKeyIdentifier reference to the signer
   * certificate.
   * 
   * @return <code>SignerIdentifier</code> object.
   */
  public SignerIdentifier getSignerIdentifier() {
    SignerId sid = signerInformation.getSID();
    // Issuer and serial number must both be present; otherwise the subject key identifier form is
    // returned.
    if (sid.getIssuer() != null && sid.getSerialNumber() != null)
      return new IssuerAndSerialNumber(sid.getIssuer(), sid
          .getSerialNumber());
    return new SubjectKeyIdentifier(sid.getSubjectKeyIdentifier());
  }

  /**
   * Returns signing time of this <code>SignerInfo</code> object.
   * 
   * @return signing time; possibly <code>null</code>.
   */
  public Date getSigningTime() {
    return signerInformation.getSigningTime();
  }

  /**
   * Returns subject key identifier of the signer certificate.
   * 
   * @return subject key identifier; <code>null</code> if the signer is
   *         identified by issuer and serial number.
   */
  public byte[] getSubjectKeyIdentifier() {
    return signerInformation.getSID().getSubjectKeyIdentifier();
  }

  /**
   * Returns collection of unsigned attributes associated with this
   * <code>SignerInfo</code> object, one entry per attribute value.
   * 
   * @see #getSignedAttributes
   * @return collection of objects of type
   *         {@link ru.daltevan.crypto.cms.Attribute Attribute}
   */
  public Collection getUnsignedAttributes() {
    List resultList = new ArrayList();
    if (signerInformation.getUnsignedAttributes() != null) {
      DEREncodableVector attrs = signerInformation.getUnsignedAttributes()
          .toASN1EncodableVector();
      for (int idx = 0; idx < attrs.size(); idx++) {
        org.bouncycastle.asn1.cms.Attribute attr = org.bouncycastle.asn1.cms.Attribute
            .getInstance(attrs.get(idx));
        String type = attr.getAttrType().getId();
        for (Enumeration objects = attr.getAttrValues().getObjects(); objects
            .hasMoreElements();) {
          DEREncodable value = (DEREncodable) objects.nextElement();
          resultList.add(new Attribute(type, value.getDERObject()
              .getDEREncoded()));
        }
      }
    }
    return resultList;
  }

  /**
   * Returns unsigned attributes of the given type.
   * 
   * @param type
   *          OID of the attribute type; if <code>null</code>, all unsigned
   *          attributes are returned.
   * @see #getSignedAttributes
   * @return collection of objects of type
   *         {@link ru.daltevan.crypto.cms.Attribute Attribute}
   */
  public Collection getUnsignedAttributes(String type) {
    Collection allAttributes = getUnsignedAttributes();
    // A null type returns every unsigned attribute; the result list is freshly built on each call.
    if (type == null)
      return allAttributes;
    List requestedAttributes = new ArrayList();
    for (Iterator iterator = allAttributes.iterator(); iterator.hasNext();) {
      Attribute attribute = (Attribute) iterator.next();
      if (type.equals(attribute.getType()))
        requestedAttributes.add(attribute);
    }
    return requestedAttributes;
  }

  /**
   * Removes attribute of given type from the list of unsigned attributes
   * contained in <code>SignerInfo</code> object.
   * 
   * @param type
   *          type of attribute that should be removed from the object.
   * @throws CMSException
   *           in case if error occurs during message processing.
   */
  public void removeUnsignedAttribute(String type) throws CMSException {
    try {
      // The result of the call becomes the wrapped object; type must be a dotted OID string.
      signerInformation = signerInformation
          .removeUnsignedAttribute(new DERObjectIdentifier(type));
    } catch (CMSInternalException e) {
      throw new CMSException(e);
    }
  }

  /**
   * Removes unsigned attribute of the type of <code>attribute</code> and
   * adds <code>attribute</code>.
   * 
   * @param attribute
   *          new object of class <code>Attribute</code> to be added.
   * @throws CMSException
   *           in case if error occurs during message processing.
   */
  public void replaceUnsignedAttribute(Attribute attribute) throws CMSException {
    try {
      // The old attribute is removed before the add. If the add then fails, the attribute of that
      // type is already gone. removeUnsignedAttribute converts its own internal exception, so the
      // catch below covers the add.
      removeUnsignedAttribute(attribute.getType());
      signerInformation = signerInformation.addUnsignedAttribute(
          new DERObjectIdentifier(attribute.getType()),
          attribute.getValue());
    } catch (CMSInternalException e) {
      throw new CMSException(e);
    }
  }

  /**
   * Replaces all old <b>unsigned</b> attributes with a new collection
   * provided as argument.
   * 
   * @param attributes
   *          (possibly <code>null</code>) collection of objects of type
   *          {@link ru.daltevan.crypto.cms.Attribute Attribute}. If
   *          <code>null</code>, then all unsigned attributes are removed
   *          without adding any new ones.
   * @throws CMSException
   *           in case if error occurs during message processing.
   * @throws IllegalArgumentException
   *           if collection contains objects of other classes.
   */
  public void setUnsignedAttributes(Collection attributes) throws CMSException {
    // All old unsigned attributes are dropped before the collection is examined. If an element of
    // the wrong class is met, attributes added before it stay and the old ones are not restored.
    signerInformation = SignerInformation.replaceUnsignedAttributes(
        signerInformation, null);
    if (attributes == null)
      return;
    for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
      Object object = iterator.next();
      if (object instanceof Attribute)
        addUnsignedAttribute((Attribute) object);
      else
        throw new IllegalArgumentException(
            "insufficient object in collection: "
                + object.getClass().getName());
    }
  }

  /**
   * Returns a string representation of this object containing issuer, serial
   * number and signing time if available.
   * 
   * @return string representation of this <code>SignerInfo</code>.
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    String newline = System.getProperty("line.separator");
    result.append("SignerInfo: [").append(newline);
    // Issuer and serial appear for issuer-and-serial identifiers, the keyId line for key
    // identifiers; each getter reads the identifier again.
    if (getIssuer() != null)
      result.append("issuer: ").append(getIssuer()).append(newline);
    if (getSerialNumber() != null)
      result.append("serialNumber: 0x").append(
          getSerialNumber().toString(16)).append(newline);
    if (getSubjectKeyIdentifier() != null) {
      byte[] keyIdentifier = getSubjectKeyIdentifier();
      result.append("keyId: ");
      for (int idx = 0; idx < keyIdentifier.length; idx++) {
        result.append(CMSUtils.hex(keyIdentifier[idx]));
      }
      result.append(newline);
    }
    if (getSigningTime() != null)
      result.append("signingTime: ").append(getSigningTime()).append(
          newline);
    return result.append("]").append(newline).toString();
  }

  /**
   * Verifies signature within current <code>SignerInfo</code> object
   * with the certificate supplied as an argument.
   * 
   * @param cert
   *          certificate for signature verification.
   * @throws CMSException
   *           in case if verification cannot be performed.
   * @throws CertificateExpiredException
   *           if certificate is expired.
   * @throws CertificateNotYetValidException
   *           if certificate is not yet valid.
   * @return <tt>true</tt> if signature is valid for this certificate, otherwise
   *         <tt>false</tt>.
   */
  public boolean verify(X509Certificate cert) throws CMSException,
      CertificateExpiredException, CertificateNotYetValidException {
    try {
      // The evaluation check is inside the try, but nothing it throws is converted; certificate
      // validity exceptions from verify propagate unchanged.
      ProductInfo.checkEvaluation();
      return signerInformation.verify(cert, null);
    } catch (NoSuchAlgorithmException e) {
      throw new CMSException(e);
    } catch (NoSuchProviderException e) {
      throw new CMSException(e);
    } catch (CMSInternalException e) {
      throw new CMSException(e);
    }
  }
}
