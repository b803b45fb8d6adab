/*
 * Provides a static check(boolean, String) and an empty public no-argument constructor.
 */
package ru.daltevan.crypto.utils;

public class EvaluationChecking
{

    public EvaluationChecking()
    {
    }

    public static void check(boolean flag, String s)
    {
    }
}
