/*
 * Builds a PSK-based CMS AuthenticatedData message with the content embedded, then checks it
 * through AuthenticatedDataParser. The message must verify only with the original 32-byte key and
 * unchanged content. generate and verify share the KEY, KEY_ID and DOCUMENT constants. verify
 * reads the content stream to its end before asking the recipient to verify.
 */
package ru.daltevan.crypto.cms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.daltevan.crypto.provider.JCEAndroidProvider;

public class AuthenticatedDataTest {

    private static final byte[] KEY = new byte[32];
    private static final byte[] KEY_ID = "client-key-1".getBytes();
    private static final byte[] DOCUMENT = "document to authenticate".getBytes();

    static {
        // Fills KEY with bytes 0 to 31.
        for (int i = 0; i < KEY.length; i++) {
            KEY[i] = (byte) i;
        }
    }

    @BeforeClass
    public static void addProvider() {
        if (Security.getProvider("SC") == null) {
            Security.addProvider(JCEAndroidProvider.getInstance(null));
        }
    }

    private static byte[] generate() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AuthenticatedDataGenerator generator = new AuthenticatedDataGenerator(out);
        generator.setMacAlgorithm("1.2.643.7.1.1.4.1"); // HMAC GOST R 34.11-2012-256
        generator.addRecipient(new Recipient(new PSKInfo(KEY, KEY_ID)));
        // Authenticated attributes are keyed by OID string: the key id and a 4-byte nonce.
        generator.getAuthAttrs().put("1.2.840.113549.1.9.21", KEY_ID);
        generator.getAuthAttrs().put("1.2.840.113549.1.9.25.3", new byte[] {1, 2, 3, 4});
        OutputStream content = generator.open();
        content.write(DOCUMENT);
        // Closing the generator, rather than only the content stream, completes the message in
        // out.
        generator.close();
        return out.toByteArray();
    }

    private static boolean verify(byte[] message, byte[] key) throws Exception {
        AuthenticatedDataParser parser = new AuthenticatedDataParser(new ByteArrayInputStream(message));
        InputStream content = parser.getContent();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // The content is embedded, so the parser supplies it without setContent. It is drained
        // byte by byte before verify.
        for (int b; (b = content.read()) >= 0; ) {
            read.write(b);
        }
        RecipientInfo recipient = (RecipientInfo) parser.getRecipientInfos().iterator().next();
        // Only the pre-shared key is set; this recipient gets no device fingerprint.
        recipient.getParameters().put(RecipientInfo.PRE_SHARED_KEY, key);
        return parser.verify(recipient);
    }

    @Test
    public void pskAuthenticatedDataVerifiesOnlyWithTheSameKeyAndUnchangedContent() throws Exception {
        byte[] message = generate();
        assertTrue(verify(message, KEY));

        byte[] otherKey = KEY.clone();
        // Flipping the low bit of the first key byte must make verify return false rather than
        // throw.
        otherKey[0] ^= 1;
        assertFalse(verify(message, otherKey));

        byte[] changed = message.clone();
        // DOCUMENT sits in the clear inside the message, so flipping a bit there changes the
        // authenticated content.
        int at = indexOf(changed, DOCUMENT);
        changed[at] ^= 1;
        assertFalse(verify(changed, KEY));
    }

    private static int indexOf(byte[] where, byte[] what) {
        for (int i = 0; i + what.length <= where.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(where, i, i + what.length), what)) {
                return i;
            }
        }
        return -1;
    }
}
