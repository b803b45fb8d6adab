package ru.daltevan.crypto.cms;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.security.cert.CertStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ru.daltevan.cms.CMSInternalException;
import ru.daltevan.cms.SignerInformationStore;
import ru.daltevan.cms.SignedDataStreamWriter;

/**
 * Replaces parts of an existing CMS SignedData message: signer infos,
 * certificates and CRLs, and optionally the encapsulated content. The
 * resulting message is written to the output stream given to the constructor.
 * <p>
 * <pre><code>
 * SignedDataReplacer replacer = new SignedDataReplacer(inputStream, outputStream);
 * replacer.setSignerInfos(signerInfos);
 * replacer.replace();
 * </code></pre>
 * </p>
 * <p>
 * Segmented output may be enabled with an optional parameter:
 * <pre><code>
 *  replacer.setParameter("SegmentSize", Integer.valueOf(65536));
 * </code></pre>
 * </p>
 */
public class SignedDataReplacer {

  /**
   * Underlying SignedData stream processing engine.
   */
  private SignedDataStreamWriter signedDataEngine;

  /**
   * Opens an existing SignedData message for replacement.
   * 
   * @param input
   *          input stream of DER-encoded bytes containing a ContentInfo with
   *          SignedData content.
   * @param output
   *          output stream the resulting message is written to.
   * @throws IOException
   *           in case of I/O errors.
   * @throws CMSException
   *           if message parsing fails.
   * @throws IllegalArgumentException
   *           if <code>input</code> or <code>output</code> is
   *           <code>null</code> or the content type of the input is not
   *           SignedData.
   */
  public SignedDataReplacer(InputStream input, OutputStream output)
      throws CMSException, IOException {
    ProductInfo.checkEvaluation();
    if (input == null)
      throw new IllegalArgumentException("input stream is null");
    if (output == null)
      throw new IllegalArgumentException("output stream is null");
    // Streams without mark/reset support are wrapped, so the stream handed to the parser below
    // always supports marking. A stream that already supports marking is used as is.
    if (!input.markSupported())
      input = new BufferedInputStream(input);
    // The type is compared as an exact dotted OID string. Any other content type, including other
    // CMS types, gives IllegalArgumentException rather than CMSException.
    String contentType = ContentInfoParser.getContentType(input);
    // id-signedData
    if (!contentType.equals("1.2.840.113549.1.7.2"))
      throw new IllegalArgumentException(
          "content type must be SignedData");
    // The engine reads from the stream returned by prepareInputStream, not from the caller's
    // stream directly.
    signedDataEngine = new SignedDataStreamWriter(
        ContentInfoParser.prepareInputStream(input), output);
  }

  /**
   * Completes construction of the resulting message and releases the
   * underlying engine. Invoked from <code>replace()</code> and from the
   * finalizer. The object must not be used after this call.
   * 
   * @throws CMSException
   *           in case of failure of the underlying CMS objects.
   * @throws IOException
   *           in case of I/O errors.
   */
  public void close() throws CMSException, IOException {
    try {
      // The null check makes a second close a no-op. This happens, for example, when the finalizer
      // runs after replace() has already closed the engine.
      if (signedDataEngine != null)
        signedDataEngine.close();
    } catch (CMSInternalException cie) {
      // Only CMSInternalException is wrapped into the public CMSException. IOException and runtime
      // exceptions from the engine propagate unchanged.
      throw new CMSException(cie);
    } finally {
      // The engine is cleared even when its close fails, so that close is never retried. Every
      // later call other than close() then throws NullPointerException.
      signedDataEngine = null;
    }
  }

  /**
   * Finalizer.
   * 
   * @see #close()
   */
  @Override
  protected void finalize() throws Throwable {
    // An instance that was never closed is completed by the finalizer, so output may still be
    // written at collection time.
    close();
    super.finalize();
  }

  /**
   * Returns (possibly <code>null</code>) input stream of the encapsulated
   * content of the input message.
   * 
   * @return input stream of the encapsulated content.
   */
  public InputStream getContent() {
    // This throws NullPointerException once close() has run.
    return signedDataEngine.getContentStream();
  }

  /**
   * Opens the replacement and returns the output stream provided by the
   * underlying engine. Must precede calls to <code>process()</code>.
   * 
   * @return output stream of the underlying engine.
   * @throws IOException
   *           in case of internal I/O errors.
   */
  public OutputStream open() throws IOException {
    return signedDataEngine.open();
  }

  /**
   * Sets the detached content and opens the replacement. Must precede calls
   * to <code>process()</code>.
   * 
   * @return output stream of the underlying engine.
   * @param detached
   *          (possibly <code>null</code>) input stream of the detached
   *          content.
   * @throws IOException
   *           in case of internal I/O errors.
   * @throws IllegalArgumentException
   *           if <code>detached</code> is supplied while the message already
   *           contains content.
   */
  public OutputStream open(InputStream detached) throws IOException {
    signedDataEngine.setDetachedContent(detached);
    // The detached stream is handed to the engine and the engine is opened before the conflict
    // check. When the exception is thrown, both steps have already happened.
    OutputStream openStream = signedDataEngine.open();
    if (detached != null && signedDataEngine.getContentStream() != null)
      throw new IllegalArgumentException(
          "message already contains data");
    return openStream;
  }

  /**
   * Processes the message, writing the result into the output stream
   * supplied to the constructor.
   * 
   * @throws IOException
   *           in case of internal I/O errors.
   */
  public void process() throws IOException {
    signedDataEngine.copyContent();
  }

  /**
   * Performs the whole replacement in a single call:
   * <p>
   * <pre><code>
   * open();
   * process();
   * close();
   * </code></pre>
   * </p>
   * 
   * @throws IOException
   *           in case of internal I/O errors.
   * @throws CMSException
   *           if message processing fails.
   */
  public void replace() throws CMSException, IOException {
    // The order is fixed: open, then process, then close. close() is reached only if both earlier
    // steps succeed; otherwise the engine stays open until close() or the finalizer runs.
    open();
    process();
    close();
  }

  /**
   * Performs the whole replacement in a single call:
   * <p>
   * <pre><code>
   * open(detached);
   * process();
   * close();
   * </code></pre>
   * </p>
   * 
   * @param detached
   *          (possibly <code>null</code>) input stream of the detached
   *          content.
   * @throws IOException
   *           in case of internal I/O errors.
   * @throws CMSException
   *           if message processing fails.
   */
  public void replace(InputStream detached) throws CMSException, IOException {
    open(detached);
    process();
    close();
  }

  /**
   * Replaces the certificates and certificate revocation lists contained in
   * this <code>SignedData</code> message.
   * 
   * @param certStore
   *          certificate store containing the new set of certificates and
   *          CRLs.
   */
  public void setCertificatesAndCRLs(CertStore certStore) {
    // The store is passed to the engine unchecked; null is not rejected here.
    signedDataEngine.setCertStore(certStore);
  }

  /**
   * Sets additional processing parameters. The following parameter is
   * supported:
   * <ul>
   * <li>"SegmentSize" -- non-negative <code>Integer</code> segment size.</li>
   * </ul>
   * 
   * @param name
   *          name of parameter (case-insensitive).
   * @param value
   *          new parameter value.
   * @throws IllegalArgumentException
   *           if <code>name</code> or <code>value</code> is <code>null</code>.
   * @throws InvalidParameterException
   *           if the parameter is unknown or <code>value</code> has incorrect
   *           class or value.
   */
  public void setParameter(String name, Object value)
      throws InvalidParameterException {
    // Nulls are checked before the name, so a null value with an unknown name still gives
    // IllegalArgumentException.
    if (name == null || value == null)
      throw new IllegalArgumentException("null argument passed");
    if (!name.equalsIgnoreCase("SegmentSize"))
      throw new InvalidParameterException(
          "unknown or unsupported parameter: " + name);
    if (!(value instanceof Integer))
      throw new InvalidParameterException(
          "inappropriate parameter class: " + value.getClass().getName());
    // Zero passes the check, and any non-negative value goes to setBufferSize unchanged, e.g.
    // 65536.
    int segmentSize = (Integer) value;
    if (segmentSize < 0)
      throw new InvalidParameterException(
          "negative segment size: " + segmentSize);
    signedDataEngine.setBufferSize(segmentSize);
  }

  /**
   * Replaces the signer infos of this <code>SignedData</code> message.
   * 
   * @param signerInfos
   *          collection of objects of class
   *          {@link ru.daltevan.crypto.cms.SignerInfo SignerInfo}.
   */
  public void setSignerInfos(Collection signerInfos) {
    // A null collection throws NullPointerException. Every element must be a SignerInfo, or a
    // ClassCastException is thrown before the engine is touched, leaving the current signers
    // unchanged. Iteration order is kept.
    List list = new ArrayList();
    for (Iterator iterator = signerInfos.iterator(); iterator.hasNext();)
      list.add(((SignerInfo) iterator.next()).getSignerInformation());
    signedDataEngine.setSigners(new SignerInformationStore(list));
  }
}
