/*
 * Holds a SecureRandom and an integer strength; GostKeyPairGenerator draws private values from the
 * random and uses strength when the private length is 0.
 */
package ru.daltevan.sccsp_obfuscated;

import java.security.SecureRandom;

public class RandomParameters
{
    private SecureRandom random;
    private int          strength;

    public RandomParameters(SecureRandom random, int strength)
    {
        this.random = random;
        this.strength = strength;
    }

    public SecureRandom getRandom()
    {
        return random;
    }

    public int getStrength()
    {
        return strength;
    }
}
