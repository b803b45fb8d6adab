/*
 * Runs AuthKeyModule under Robolectric and checks what it answers through its callback for each
 * operation: fingerprint, saving keys from encrypted containers, reading key details, signing,
 * deleting and clearing. The container method builds the PSK containers that saveKey takes, and
 * most tests first save two of them through saveTwoKeys. callback keeps only the latest arguments
 * in answer. The tests read answer right after each module call, so they rely on the module
 * answering before the call returns.
 */
package ru.ixsalin.AuthKeyModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import android.util.Base64;

import ru.daltevan.asn1.cms.AttributeTable;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import ru.daltevan.asn1.psk.PSKInformation;
import ru.daltevan.cms.CMSDigestedDataGenerator;
import ru.daltevan.cms.CMSEncryptedDataGenerator;
import ru.daltevan.cms.CMSProcessableByteArray;
import ru.daltevan.crypto.cms.AuthenticatedDataParser;
import ru.daltevan.crypto.cms.RecipientInfo;
import ru.ixsalin.SecurityPackage;

@RunWith(RobolectricTestRunner.class)
public class AuthKeyModuleTest {
    private static final String DEVICE = "012345678901234567890123456789012345678901234567890123456789012";
    /**
     * Shared by container and the signature check. setUp fills it with 7s before each test, so
     * every container carries the same pre-shared key.
     */
    private static final byte[] KEY = new byte[32];
    private static final Date NOT_BEFORE = new Date(1700000000000L);
    private static final Date NOT_AFTER = new Date(1800000000000L);

    private AuthKeyModule module;
    private Object[] answer;
    private final Callback callback = args -> answer = args;

    @Before
    public void setUp() {
        // Takes the module that the app's package registers under the name AuthKeyModule, the name
        // JavaScript looks it up by.
        for (NativeModule m : new SecurityPackage().createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication()))) {
            if (m.getName().equals("AuthKeyModule")) {
                module = (AuthKeyModule) m;
            }
        }
        Arrays.fill(KEY, (byte) 7);
    }

    /** A PSK container: DigestedData of the PSKInformation in password CMS EncryptedData (password = sha256 hex). */
    static String container(String clientId, String clientKeyId, String password) throws Exception {
        ASN1EncodableVector attrs = new ASN1EncodableVector();
        // PKCS #9 unstructuredName carries the client id. localKeyId carries the client key id, as
        // the DER encoding of a UTF8String held in an octet string.
        attrs.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.2"), new DERSet(new DERUTF8String(clientId))));
        attrs.add(new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.21"),
                new DERSet(new DEROctetString(new DERUTF8String(clientKeyId).getDEREncoded()))));
        byte[] psk = new PSKInformation(new AttributeTable(attrs), NOT_BEFORE, NOT_AFTER, KEY).getDEREncoded();
        CMSEncryptedDataGenerator generator = new CMSEncryptedDataGenerator();
        // Marks the encrypted content as DigestedData, which is what the wrapped bytes below hold.
        generator.setContentType(CMSObjectIdentifiers.digestedData.getId());
        byte[] digested = new CMSDigestedDataGenerator().generate(new CMSProcessableByteArray(psk),
                TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId()).getEncoded();
        // The password is not used as given: its sha256Hash string, as chars, becomes the CMS
        // password for Kuznyechik CTR-ACPKM.
        byte[] wrapped = generator.generate(new CMSProcessableByteArray(digested),
                TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm.getId(),
                AuthKeyModule.sha256Hash(password).toCharArray(), new SecureRandom()).getEncoded();
        return Base64.encodeToString(wrapped, Base64.DEFAULT);
    }

    private void saveTwoKeys() throws Exception {
        WritableArray containers = Arguments.createArray();
        // Both containers carry client-1 and are encrypted under the password ck-1, the value
        // saveKey gets as its first argument; only the key ids differ.
        containers.pushString(container("client-1", "ck-1", "ck-1"));
        containers.pushString(container("client-1", "ck-2", "ck-1"));
        module.saveKey("ck-1", "dev-1", containers, callback);
    }

    @Test
    public void getDeviceFingerprintIsStreebog256HexOfTheId() {
        module.getDeviceFingerprint(DEVICE, callback);
        // The same digest that GostHashTest expects for Streebog-256 of M1.
        assertEquals("9d151eefd8590b89daa6ba6cb74af9275dd051026bb149a452fd84e5e57b5500", answer[0]);
    }

    @Test
    public void saveKeyAnswersTheFirstSavedId() throws Exception {
        saveTwoKeys();
        assertEquals("ck-1", answer[0]);
    }

    @Test
    public void getClientKeyAnswersIdsAndTimes() throws Exception {
        saveTwoKeys();
        module.getClientKey("ck-2", "dev-1", callback);
        // The times are compared as boxed doubles of their millisecond values, the only number
        // type a JavaScript answer has.
        assertEquals(Arrays.asList("client-1", "ck-2", (double) NOT_BEFORE.getTime(), (double) NOT_AFTER.getTime()), answer[0]);
    }

    @Test
    public void signAnswersCmsThatVerifiesWithTheSavedKey() throws Exception {
        saveTwoKeys();
        module.getDeviceFingerprint("fingerprint-1", callback);
        // The verifier needs the raw fingerprint bytes, so the hex that getDeviceFingerprint
        // answers is decoded.
        byte[] fingerprint = Hex.decode((String) answer[0]);
        module.sign("ck-1", "dev-1", "fingerprint-1", "nonce-1", "документ", callback);
        AuthenticatedDataParser parser = new AuthenticatedDataParser(new ByteArrayInputStream(Base64.decode((String) answer[0], Base64.DEFAULT)));
        assertTrue(parser.isDetached());
        // The detached content is supplied as the windows-1251 bytes of the same text;
        // verification only passes if the module authenticated exactly these bytes.
        parser.setContent(new ByteArrayInputStream("документ".getBytes("windows-1251")));
        parser.getContent().readAllBytes();
        RecipientInfo recipient = (RecipientInfo) parser.getRecipientInfos().iterator().next();
        // Before verify, the recipient gets the pre-shared key from the containers and the device
        // fingerprint.
        recipient.getParameters().put(RecipientInfo.PRE_SHARED_KEY, KEY);
        recipient.getParameters().put(RecipientInfo.DEVICE_FINGERPRINT, fingerprint);
        assertTrue(parser.verify(recipient));
    }

    @Test
    public void deleteClientKeyAnswersSuccessThenKeyNotFound() throws Exception {
        saveTwoKeys();
        module.deleteClientKey("ck-2", "dev-1", callback);
        assertEquals("success", answer[0]);
        module.deleteClientKey("ck-2", "dev-1", callback);
        assertEquals("key_not_found", answer[0]);
    }

    @Test
    public void clearKeystoreAnswersFalseAndTheKeysAreGone() throws Exception {
        saveTwoKeys();
        module.clearKeystore(callback);
        // After clearing, getClientKey on a saved id answers an empty string, which is how a
        // missing key shows here.
        assertEquals(false, answer[0]);
        module.getClientKey("ck-1", "dev-1", callback);
        assertEquals("", answer[0]);
    }
}
