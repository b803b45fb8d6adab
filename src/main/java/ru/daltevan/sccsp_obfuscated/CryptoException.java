/*
 * A checked exception that carries only a message, with no cause.
 */
package ru.daltevan.sccsp_obfuscated;

public class CryptoException extends Exception
{
  public CryptoException(String msg)
  {
    super(msg);
  }
}
