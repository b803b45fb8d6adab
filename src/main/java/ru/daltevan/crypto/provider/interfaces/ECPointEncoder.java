package ru.daltevan.crypto.provider.interfaces;

/**
 * A key whose EC point encoding can be chosen.
 */
public interface ECPointEncoder
{
    /**
     * Sets the form the point is encoded in.
     */
    public void setPointFormat(String style);
}
