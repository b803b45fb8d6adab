package ru.daltevan.sccsp_obfuscated;

/**
 * Unchecked crypto exception that can carry an underlying exception.
 */
public class WrappedException
    extends CryptoRuntimeException
{
    /**
     * Standard Constructor
     */
    public WrappedException(String name)
    {
        super(name);
    }

    /**
     * Wrapper Constructor
     */
    public WrappedException(String name, Exception e)
    {
        super(name);

        // The cause is kept in this field, and getCause returns it. It is null for the
        // one-argument constructor.
        cause = e;
    }

    Exception cause;

    public Throwable getCause()
    {
        return cause;
    }
}
