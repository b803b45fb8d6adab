/*
 * Holds a prime, a subgroup order and a generator. They are filled either by looking up one of
 * nine names in a table built by the static initializer or from three values given directly.
 * Equality and hash use only the three numbers, so the name, left null by the direct constructor,
 * never affects them.
 */
package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;
import java.util.Hashtable;

public class Gost3410Params
{
  static final Hashtable paramSets = new Hashtable();
  protected String name;
  protected BigInteger prime;
  protected BigInteger subgroupOrder;
  protected BigInteger generator;

  public Gost3410Params(String name)
  {
    // Checked up front because Hashtable.get throws on a null key.
    if (name == null)
      throw new IllegalArgumentException("GOST3410 parameters name is null");
    GostCurveParams.CurveParameters params = (GostCurveParams.CurveParameters)paramSets.get(name);
    if (params != null)
    {
      this.name = name;
      // The curve set's modulus, order and base become prime, subgroup order and generator.
      this.prime = params.getModulus();
      this.subgroupOrder = params.getOrder();
      this.generator = params.getBase();
    }
    else
    {
      throw new IllegalArgumentException("unknown GOST3410 parameters name: " + name);
    }
  }

  public Gost3410Params(BigInteger prime, BigInteger subgroupOrder, BigInteger generator)
  {
    this.prime = prime;
    this.subgroupOrder = subgroupOrder;
    this.generator = generator;
  }

  public BigInteger getGenerator()
  {
    return this.generator;
  }

  public String getName()
  {
    return this.name;
  }

  public BigInteger getPrime()
  {
    return this.prime;
  }

  public BigInteger getSubgroupOrder()
  {
    return this.subgroupOrder;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof Gost3410Params))
      return false;
    Gost3410Params other = (Gost3410Params)obj;
    // Objects from different names, or from the direct constructor, compare equal when all three
    // values match.
    return (other.getPrime().equals(this.prime)) && (other.getSubgroupOrder().equals(this.subgroupOrder)) && (other.getGenerator().equals(this.generator));
  }

  @Override
  public int hashCode()
  {
    return this.prime.hashCode() + this.subgroupOrder.hashCode() + this.generator.hashCode();
  }

  /**
   * Runs when the class loads, so the table is filled before any named constructor looks it up.
   * The names are case-sensitive keys.
   */
  static
  {
    paramSets.put("DEFAULT", GostCurveParams.gostParamSetB);
    paramSets.put("TEST", GostCurveParams.gostParamSetA);
    paramSets.put("CP-A", GostCurveParams.gostParamSetC);
    paramSets.put("CP-B", GostCurveParams.gostParamSetD);
    paramSets.put("CP-C", GostCurveParams.gostParamSetE);
    paramSets.put("CP-D", GostCurveParams.gostParamSetF);
    paramSets.put("CP-XA", GostCurveParams.gostParamSetG);
    paramSets.put("CP-XB", GostCurveParams.gostParamSetH);
    paramSets.put("CP-XC", GostCurveParams.gostParamSetI);
  }
}
