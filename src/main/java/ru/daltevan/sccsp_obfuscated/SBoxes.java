/*
 * Holds fixed 64-byte substitution tables and a registry that maps parameter-set names to them.
 * Names are grouped under E- and D- prefixes. Under D-, DEFAULT and A map to the tables declared
 * as inverses, and TEST maps to the same table as E-TEST. getSBox looks a name up
 * case-insensitively and throws on unknown names. The registry is filled once in the static
 * initializer and only read afterwards.
 */
package ru.daltevan.sccsp_obfuscated;

import java.util.HashMap;
import java.util.Map;

public final class SBoxes
{
    /**
     * Registered under both E-TEST and D-TEST, so one array serves both prefixes.
     */
    private static final byte[] testSBox =
    {
            (byte) 228, (byte) 117, (byte) 70, (byte) 29, (byte) 186, (byte) 216, (byte) 188, (byte) 251, (byte) 73, (byte) 161, (byte) 167, (byte) 212, (byte) 194, (byte) 29,
            (byte) 1, (byte) 1, (byte) 109, (byte) 10, (byte) 117, (byte) 83, (byte) 216, (byte) 131, (byte) 47, (byte) 127, (byte) 240,
            (byte) 148, (byte) 29, (byte) 165, (byte) 174, (byte) 242, (byte) 216, (byte) 73, (byte) 38, (byte) 238, (byte) 52, (byte) 144,
            (byte) 59, (byte) 79, (byte) 106, (byte) 42, (byte) 129, (byte) 108, (byte) 137, (byte) 62, (byte) 28, (byte) 199, (byte) 94,
            (byte) 231, (byte) 7, (byte) 182, (byte) 144, (byte) 102, (byte) 127, (byte) 32, (byte) 195, (byte) 184, (byte) 85, (byte) 89,
            (byte) 251, (byte) 130, (byte) 147, (byte) 59, (byte) 226, (byte) 204,
    };

    /**
     * Registered only as D-DEFAULT; there is no E- name for it.
     */
    private static final byte[] defaultInverseSBox =
    {
            (byte) 27, (byte) 213, (byte) 2, (byte) 161, (byte) 45, (byte) 17, (byte) 77, (byte) 179, (byte) 119, (byte) 189, (byte) 106, (byte) 108, (byte) 144, (byte) 67, (byte) 207,
            (byte) 8, (byte) 213, (byte) 159, (byte) 89, (byte) 26, (byte) 180, (byte) 198, (byte) 59, (byte) 54, (byte) 241, (byte) 236, (byte) 131, (byte) 75, (byte) 143, (byte) 7,
            (byte) 215, (byte) 112, (byte) 233, (byte) 121, (byte) 168, (byte) 226, (byte) 206, (byte) 88, (byte) 188, (byte) 222, (byte) 70, (byte) 139, (byte) 245, (byte) 87, (byte) 10,
            (byte) 242, (byte) 46, (byte) 249, (byte) 83, (byte) 100, (byte) 22, (byte) 143, (byte) 108, (byte) 46, (byte) 144, (byte) 36, (byte) 168, (byte) 160, (byte) 113, (byte) 149,
            (byte) 50, (byte) 58, (byte) 228, (byte) 205,
    };

    /**
     * Registered as E-DEFAULT; its D- counterpart is defaultInverseSBox.
     */
    private static final byte[] defaultSBox =
    {
            (byte) 115, (byte) 63, (byte) 102, (byte) 80, (byte) 22, (byte) 65, (byte) 25, (byte) 34, (byte) 81, (byte) 244, (byte) 32, (byte) 190, (byte) 32, (byte) 198, (byte) 247,
            (byte) 140, (byte) 133, (byte) 92, (byte) 11, (byte) 73, (byte) 183, (byte) 152, (byte) 184, (byte) 193, (byte) 157, (byte) 233, (byte) 148, (byte) 116,
            (byte) 201, (byte) 2, (byte) 204, (byte) 23, (byte) 212, (byte) 110, (byte) 114, (byte) 163, (byte) 11, (byte) 131, (byte) 222, (byte) 111, (byte) 56,
            (byte) 119, (byte) 170, (byte) 230, (byte) 172, (byte) 170, (byte) 95, (byte) 8, (byte) 254, (byte) 27, (byte) 129, (byte) 154, (byte) 239, (byte) 189,
            (byte) 77, (byte) 61, (byte) 66, (byte) 213, (byte) 229, (byte) 219, (byte) 106, (byte) 32, (byte) 51, (byte) 245,
    };

    /**
     * S-Box A
     */
    private static final byte[] sBoxA =
    {
            (byte) 57, (byte) 238, (byte) 59, (byte) 177, (byte) 118, (byte) 116, (byte) 165, (byte) 173,
            (byte) 227, (byte) 166, (byte) 209, (byte) 242, (byte) 146, (byte) 194, (byte) 201, (byte) 89,
            (byte) 136, (byte) 219, (byte) 24, (byte) 7, (byte) 171, (byte) 19, (byte) 45, (byte) 202,
            (byte) 241, (byte) 61, (byte) 15, (byte) 230, (byte) 7, (byte) 152, (byte) 176, (byte) 128,
            (byte) 90, (byte) 12, (byte) 126, (byte) 104, (byte) 36, (byte) 47, (byte) 84, (byte) 44,
            (byte) 110, (byte) 181, (byte) 146, (byte) 52, (byte) 207, (byte) 74, (byte) 67, (byte) 149,
            (byte) 188, (byte) 240, (byte) 140, (byte) 31, (byte) 64, (byte) 135, (byte) 247, (byte) 115,
            (byte) 221, (byte) 81, (byte) 234, (byte) 219, (byte) 21, (byte) 105, (byte) 102, (byte) 78,
    };
    /**
     * S-Box B
     */
    private static final byte[] sBoxB =
    {
            (byte) 8, (byte) 126, (byte) 130, (byte) 5, (byte) 20, (byte) 92, (byte) 55, (byte) 66,
            (byte) 43, (byte) 0, (byte) 44, (byte) 186, (byte) 161, (byte) 218, (byte) 111, (byte) 235,
            (byte) 67, (byte) 185, (byte) 73, (byte) 137, (byte) 213, (byte) 98, (byte) 213, (byte) 49,
            (byte) 80, (byte) 29, (byte) 234, (byte) 124, (byte) 201, (byte) 43, (byte) 187, (byte) 19,
            (byte) 146, (byte) 55, (byte) 193, (byte) 167, (byte) 126, (byte) 165, (byte) 20, (byte) 36,
            (byte) 58, (byte) 200, (byte) 112, (byte) 157, (byte) 252, (byte) 255, (byte) 253, (byte) 96,
            (byte) 189, (byte) 67, (byte) 166, (byte) 246, (byte) 134, (byte) 230, (byte) 8, (byte) 223,
            (byte) 103, (byte) 145, (byte) 158, (byte) 88, (byte) 239, (byte) 132, (byte) 83, (byte) 206,
    };

    /**
     * S-Box C
     */
    private static final byte[] sBoxC =
    {
            (byte) 1, (byte) 56, (byte) 200, (byte) 122, (byte) 27, (byte) 98, (byte) 157, (byte) 73,
            (byte) 124, (byte) 5, (byte) 187, (byte) 6, (byte) 210, (byte) 16, (byte) 16, (byte) 88,
            (byte) 185, (byte) 84, (byte) 132, (byte) 173, (byte) 77, (byte) 217, (byte) 229, (byte) 46,
            (byte) 80, (byte) 175, (byte) 33, (byte) 242, (byte) 47, (byte) 138, (byte) 66, (byte) 224,
            (byte) 132, (byte) 179, (byte) 121, (byte) 207, (byte) 229, (byte) 39, (byte) 51, (byte) 99,
            (byte) 248, (byte) 156, (byte) 108, (byte) 21, (byte) 206, (byte) 125, (byte) 94, (byte) 187,
            (byte) 154, (byte) 230, (byte) 166, (byte) 212, (byte) 167, (byte) 254, (byte) 15, (byte) 145,
            (byte) 102, (byte) 193, (byte) 250, (byte) 60, (byte) 51, (byte) 75, (byte) 215, (byte) 135,
    };

    /**
     * S-Box D
     */
    private static final byte[] sBoxD =
    {
            (byte) 191, (byte) 17, (byte) 128, (byte) 19, (byte) 108, (byte) 92, (byte) 12, (byte) 160,
            (byte) 50, (byte) 235, (byte) 248, (byte) 102, (byte) 74, (byte) 192, (byte) 57, (byte) 143,
            (byte) 198, (byte) 175, (byte) 45, (byte) 241, (byte) 244, (byte) 126, (byte) 82, (byte) 190,
            (byte) 229, (byte) 6, (byte) 234, (byte) 9, (byte) 32, (byte) 213, (byte) 187, (byte) 66,
            (byte) 119, (byte) 106, (byte) 23, (byte) 205, (byte) 217, (byte) 45, (byte) 163, (byte) 56,
            (byte) 142, (byte) 180, (byte) 70, (byte) 92, (byte) 13, (byte) 72, (byte) 117, (byte) 148,
            (byte) 81, (byte) 153, (byte) 196, (byte) 123, (byte) 171, (byte) 51, (byte) 158, (byte) 218,
            (byte) 152, (byte) 247, (byte) 223, (byte) 37, (byte) 19, (byte) 130, (byte) 97, (byte) 231,
    };

    /**
     * inverse S-Box A
     */
    private static final byte[] inverseSBoxA =
    {
            (byte) 90, (byte) 71, (byte) 119, (byte) 29, (byte) 244, (byte) 175, (byte) 102, (byte) 62,
            (byte) 69, (byte) 124, (byte) 36, (byte) 164, (byte) 6, (byte) 206, (byte) 75, (byte) 145,
            (byte) 40, (byte) 9, (byte) 217, (byte) 87, (byte) 209, (byte) 244, (byte) 156, (byte) 176,
            (byte) 179, (byte) 33, (byte) 242, (byte) 69, (byte) 151, (byte) 128, (byte) 10, (byte) 250,
            (byte) 29, (byte) 227, (byte) 161, (byte) 131, (byte) 124, (byte) 27, (byte) 24, (byte) 108,
            (byte) 110, (byte) 101, (byte) 80, (byte) 120, (byte) 48, (byte) 82, (byte) 190, (byte) 239,
            (byte) 201, (byte) 214, (byte) 143, (byte) 214, (byte) 226, (byte) 186, (byte) 237, (byte) 2,
            (byte) 171, (byte) 152, (byte) 195, (byte) 41, (byte) 143, (byte) 61, (byte) 53, (byte) 203,
    };

    /**
     * Raw map from upper-case name to byte[], so the cast in getSBox depends on only byte arrays
     * being put here. It is written only in the static block below and never changed after class
     * initialisation.
     */
    private static final Map sBoxRegistry = new HashMap();

    static
    {
        // Keys are stored upper-case because getSBox upper-cases its argument before lookup; a
        // lower-case key here would never match.
        sBoxRegistry.put("E-DEFAULT", defaultSBox);
        sBoxRegistry.put("E-A", sBoxA);
        sBoxRegistry.put("E-B", sBoxB);
        sBoxRegistry.put("E-C", sBoxC);
        sBoxRegistry.put("E-D", sBoxD);
        sBoxRegistry.put("E-TEST", testSBox);

        // Only TEST, DEFAULT and A have D- names; D-B, D-C and D-D are not registered, so asking
        // for them throws.
        sBoxRegistry.put("D-TEST", testSBox);
        sBoxRegistry.put("D-DEFAULT", defaultInverseSBox);
        sBoxRegistry.put("D-A", inverseSBoxA);
    }

    public static byte[] getSBox(String paramSetName)
    {
        // Upper-casing makes lookups case-insensitive, so e-a, E-a and E-A all return sBoxA. A
        // null name throws NullPointerException here, before the lookup.
        byte[] sBox = (byte[])sBoxRegistry.get(paramSetName.toUpperCase());

        if (sBox == null)
        {
            // Unknown names fail at once instead of returning null, so callers never receive a
            // missing table.
            throw new IllegalArgumentException	("unknown S-Box name: " + paramSetName);
        }

        // Returns the registered array itself, so a caller that writes into it changes the table
        // that every later lookup of that name returns.
        return sBox;
    }
}
