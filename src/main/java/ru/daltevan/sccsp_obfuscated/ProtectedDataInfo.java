/*
 * Maps an ASN.1 SEQUENCE of a version, two integers and an optional GostKeyInfo element to fields
 * and back. Parsing reads the elements by position, from a sequence, a stream or a byte array,
 * while the second constructor builds a version-1 value. toASN1Object writes the elements in the
 * same order the parser reads them.
 */
package ru.daltevan.sccsp_obfuscated;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

public class ProtectedDataInfo
    extends ASN1Encodable
{
  private DERInteger version;
  private DERInteger primaryParam;
  private DERInteger secondaryParam;
  private GostKeyInfo extensions;

  public ProtectedDataInfo(ASN1Sequence sequence)
  {
    // Elements are cast by position, so a sequence whose first three elements are not DERInteger
    // throws ClassCastException.
    int i = 0;
    this.version = ((DERInteger)sequence.getObjectAt(i++));
    this.primaryParam = ((DERInteger)sequence.getObjectAt(i++));
    this.secondaryParam = ((DERInteger)sequence.getObjectAt(i++));
    // the extensions element is only present for versions above 0
    if (this.version.getValue().intValue() > 0)
      this.extensions = GostKeyInfo.getInstance(sequence.getObjectAt(i));
  }

  public ProtectedDataInfo(DERInteger primaryParam, DERInteger secondaryParam, GostKeyInfo extensions)
  {
    this.version = new DERInteger(1);
    this.primaryParam = primaryParam;
    this.secondaryParam = secondaryParam;
    this.extensions = extensions;
  }

  public static ProtectedDataInfo fromStream(InputStream stream)
    throws IOException
  {
    // Only the first ASN.1 object in the stream is read, and anything that does not decode to a
    // sequence makes getInstance throw.
    return getInstance(new ASN1InputStream(stream).readObject());
  }

  public static ProtectedDataInfo getInstance(Object obj)
  {
    if ((obj instanceof ASN1Sequence))
      return new ProtectedDataInfo((ASN1Sequence)obj);
    throw new IllegalArgumentException("unknown object in factory");
  }

  public static ProtectedDataInfo fromBytes(byte[] bytes)
    throws IOException
  {
    return getInstance(new ASN1InputStream(bytes).readObject());
  }

  public GostKeyInfo getExtensions()
  {
    return this.extensions;
  }

  public DERInteger getPrimaryParam()
  {
    return this.primaryParam;
  }

  public DERInteger getSecondaryParam()
  {
    return this.secondaryParam;
  }

  @Override
  protected void finalize()
    throws Throwable
  {
    // Drops the references to the two parameters before the superclass finalizer runs; version and
    // extensions are left as they are.
    if (this.primaryParam != null)
      this.primaryParam = null;
    if (this.secondaryParam != null)
      this.secondaryParam = null;
    super.finalize();
  }

  @Override
  public DERObject toASN1Object()
  {
    ASN1EncodableVector vector = new ASN1EncodableVector();
    vector.add(this.version);
    vector.add(this.primaryParam);
    vector.add(this.secondaryParam);
    // Extensions are appended only when present, so a value with none encodes as three elements.
    if (this.extensions != null)
      vector.add(this.extensions);
    return new DERSequence(vector);
  }
}
