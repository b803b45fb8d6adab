package ru.daltevan.crypto.cms;

import ru.daltevan.cms.CMSUtils;

/**
 * Subject key identifier of a certificate, used to identify signers and
 * recipients.
 */
public class SubjectKeyIdentifier implements SignerIdentifier,
    RecipientIdentifier {

  /**
   * Byte value of this subject key identifier
   */
  private byte[] subjectKeyIdentifier;

  /**
   * Package-local constructor.
   * 
   * @param subjectKeyIdentifier
   *          subject key identifier value.
   */
  SubjectKeyIdentifier(byte[] subjectKeyIdentifier) {
    // The array is stored without copying, and the getter returns the same array.
    this.subjectKeyIdentifier = subjectKeyIdentifier;
  }

  /**
   * Returns subject key identifier for an X.509 certificate.
   * 
   * @return subject key identifier value.
   */
  public byte[] getSubjectKeyIdentifier() {
    return subjectKeyIdentifier;
  }

  /**
   * Returns a string representation of value of this object. Only subject key
   * identifier is returned in this case.
   * 
   * @return string with the hex-encoded subject key identifier.
   */
  @Override
  public String toString() {
    StringBuffer result = new StringBuffer();
    String newline = System.getProperty("line.separator");
    result.append("keyId: ");
    // A null identifier prints "keyId: " followed only by the line separator. Bytes are appended
    // with no separator between them.
    for (int idx = 0; subjectKeyIdentifier != null
        && idx < subjectKeyIdentifier.length; idx++)
      result.append(CMSUtils.hex(subjectKeyIdentifier[idx]));
    return result.append(newline).toString();
  }
}
