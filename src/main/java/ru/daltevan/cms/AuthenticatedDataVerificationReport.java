/*
 * Holds the outcome of checking CMS authenticated data: the digest and MAC algorithms with their
 * values, and Boolean check flags that isValid folds into one verdict. A null flag means the check
 * was never recorded; the verifier sets flags one at a time, and callers read them through the
 * public getters. The authAttrs map is returned as the live field, so a caller that adds entries
 * to it changes this report.
 */
package ru.daltevan.cms;

import java.util.HashMap;
import java.util.Map;

/**
 * Setters are package-private, so only ru.daltevan.cms classes fill the report.
 */
@SuppressWarnings("WeakerAccess")
public class AuthenticatedDataVerificationReport {
    private String digestAlgorithm;
    private byte[] contentDigest;
    private String macAlgorithm;
    private byte[] macValue;
    private Boolean cmsAlgorithmProtectionOK;
    private Boolean contentTypeOK;
    private Boolean deviceFingerprintOK;
    /**
     * Starts false rather than null, so a report whose format was never confirmed is invalid;
     * every other flag starts null.
     */
    private Boolean formatOK = Boolean.FALSE;
    private Boolean keyIdentifierOK;
    private Boolean macOK;
    private Boolean messageDigestOK;
    private Map<String, Object> authAttrs = new HashMap<String, Object>();

    /**
     * Null counts as passing, so a check that was never recorded does not make the report fail.
     */
    private boolean isAbsentOrTrue(Boolean aBoolean) {
        return aBoolean == null || aBoolean.compareTo(Boolean.TRUE) == 0;
    }

    private boolean isTrue(Boolean aBoolean) {
        return aBoolean != null && aBoolean.compareTo(Boolean.TRUE) == 0;
    }

    void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    void setContentDigest(byte[] contentDigest) {
        this.contentDigest = contentDigest;
    }

    void setMacAlgorithm(String macAlgorithm) {
        this.macAlgorithm = macAlgorithm;
    }

    void setMacValue(byte[] macValue) {
        this.macValue = macValue;
    }

    void setCMSAlgorithmProtectionOK(Boolean CMSAlgorithmProtectionOK) {
        this.cmsAlgorithmProtectionOK = CMSAlgorithmProtectionOK;
    }

    void setContentTypeOK(Boolean contentTypeOK) {
        this.contentTypeOK = contentTypeOK;
    }

    void setDeviceFingerprintOK(Boolean deviceFingerprintOK) {
        this.deviceFingerprintOK = deviceFingerprintOK;
    }

    void setFormatOK(Boolean formatOK) {
        this.formatOK = formatOK;
    }

    void setKeyIdentifierOK(Boolean keyIdentifierOK) {
        this.keyIdentifierOK = keyIdentifierOK;
    }

    public Map<String, Object> getAuthAttrs() {
        return authAttrs;
    }

    public Boolean getCMSAlgorithmProtectionOK() {
        return cmsAlgorithmProtectionOK;
    }

    public byte[] getContentDigest() {
        return contentDigest;
    }

    public Boolean getContentTypeOK() {
        return contentTypeOK;
    }

    public Boolean getDeviceFingerprintOK() {
        return deviceFingerprintOK;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public Boolean getFormatOK() {
        return formatOK;
    }

    public Boolean getKeyIdentifierOK() {
        return keyIdentifierOK;
    }

    public String getMacAlgorithm() {
        return macAlgorithm;
    }

    public Boolean getMacOK() {
        return macOK;
    }

    public byte[] getMacValue() {
        return macValue;
    }

    public Boolean getMessageDigestOK() {
        return messageDigestOK;
    }

    void setMacOK(Boolean macOK) {
        this.macOK = macOK;
    }

    void setMessageDigestOK(Boolean messageDigestOK) {
        this.messageDigestOK = messageDigestOK;
    }

    /**
     * Format, content type, message digest and MAC must each be explicitly true; algorithm
     * protection, key identifier and device fingerprint fail only when they are set to false.
     * Example: with macOK still null the result is false, while a null deviceFingerprintOK still
     * passes.
     */
    public boolean isValid() {
        return isTrue(formatOK)
                && isTrue(contentTypeOK)
                && isTrue(messageDigestOK)
                && isAbsentOrTrue(cmsAlgorithmProtectionOK)
                && isAbsentOrTrue(keyIdentifierOK)
                && isAbsentOrTrue(deviceFingerprintOK)
                && isTrue(macOK);
    }
}
