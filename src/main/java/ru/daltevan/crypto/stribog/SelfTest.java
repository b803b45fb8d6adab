/*
 * Runs four known-answer checks on Gost3411Engine and throws RuntimeException at the first
 * mismatch. Each case builds a fresh engine with that case's output size, hashes the hex-decoded
 * message in a single update, and compares the digest bytewise with the decoded expected value.
 */
package ru.daltevan.crypto.stribog;

import java.util.Arrays;

import ru.daltevan.sccsp_obfuscated.Gost3411Engine;
import org.bouncycastle.util.encoders.Hex;

public final class SelfTest
{

    public static void testStribog()
        throws RuntimeException
    {
        // inputs, expected and sizes are parallel arrays read at the same index. Entries 0 and 2
        // carry the same message, as do 1 and 3, so each message is checked at both output sizes.
        String inputs[] = {
            "303132333435363738393031323334353637383930313233343536373839303132333435363738393031323334353637383930313233343536373839303132", "d1e520e2e5f2f0e82c20d1f2f0e8e1eee6e820e2edf3f6e82c20e2e5fef2fa20f120eceef0ff20f1f2f0e5ebe0ece820ede020f5f0e0e1f0fbff20efebfaeafb20c8e3eef0e5e2fb", "303132333435363738393031323334353637383930313233343536373839303132333435363738393031323334353637383930313233343536373839303132", "d1e520e2e5f2f0e82c20d1f2f0e8e1eee6e820e2edf3f6e82c20e2e5fef2fa20f120eceef0ff20f1f2f0e5ebe0ece820ede020f5f0e0e1f0fbff20efebfaeafb20c8e3eef0e5e2fb"
        };
        String expected[] = {
            "1b54d01a4af5b9d5cc3d86d68d285462b19abc2475222f35c085122be4ba1ffa00ad30f8767b3a82384c6574f024c311e2a481332b08ef7f41797891c1646f48", "1e88e62226bfca6f9994f1f2d51569e0daf8475a3b0fe61a5300eee46d961376035fe83549ada2b8620fcd7c496ce5b33f0cb9dddc2b6460143b03dabac9fb28", "9d151eefd8590b89daa6ba6cb74af9275dd051026bb149a452fd84e5e57b5500", "9dd2fe4e90409e5da87f53976d7405b0c0cac628fc669a741d50063c557e8f50"
        };
        // Output size in bits: the 512 cases expect 128 hex digits (64 bytes), and the 256 cases
        // expect 64 hex digits (32 bytes).
        int sizes[] = {
            512, 512, 256, 256
        };
        for (int i = 0; i < 4; i++)
        {
            Gost3411Engine digest = new Gost3411Engine(sizes[i]);
            digest.reset();
            byte input[] = Hex.decode(inputs[i]);
            digest.update(input);
            byte hash[] = digest.digest();
            if (!Arrays.equals(Hex.decode(expected[i]), hash))
                throw new RuntimeException("Stribog test failed");
        }

    }

}
