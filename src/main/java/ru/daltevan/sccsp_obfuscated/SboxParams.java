/*
 * Key parameters that pass their private flag to the superclass and carry a DomainParameters
 * value. Equality compares only that value and is false whenever this side's value is null.
 */
package ru.daltevan.sccsp_obfuscated;

public class SboxParams extends AsymmetricKeyParameters
{
  private DomainParameters sbox;

  protected SboxParams(boolean isPrivate, DomainParameters sbox)
  {
    super(isPrivate);
    this.sbox = sbox;
  }

  public DomainParameters getSbox()
  {
    return this.sbox;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof SboxParams))
      return false;
    SboxParams other = (SboxParams)obj;
    return (this.sbox != null) && (this.sbox.equals(other.getSbox()));
  }
}
