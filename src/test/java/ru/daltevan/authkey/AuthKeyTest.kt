/*
 * Exercises the AuthKey library end to end under Robolectric. Each test starts with AuthKey
 * initialized on the test application and ends by erasing the key store and finishing AuthKey. The
 * helper builders wrap one pre-shared key in the three container forms that saveClientKey accepts:
 * plain PSKInformation DER, CMS DigestedData, and password-encrypted DigestedData. The tests pass
 * these through KeyStore to check saving, listing, reading back after a restart and deletion.
 * Signing tests take a ClientKey from the store, sign with AuthenticatedData, and check the result
 * with AuthenticatedDataParser using the same 32-byte key. Each refusal is matched to its
 * AuthKeyException subtype through assertRefused.
 */
package ru.daltevan.authkey

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Date
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.DERObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.cms.Attribute
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers
import org.bouncycastle.util.encoders.Hex
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.daltevan.asn1.cms.AttributeTable
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers
import ru.daltevan.asn1.psk.PSKInformation
import ru.daltevan.authkey.driver.AuthKeyDriver
import ru.daltevan.cms.CMSDigestedDataGenerator
import ru.daltevan.cms.CMSEncryptedDataGenerator
import ru.daltevan.cms.CMSProcessableByteArray
import ru.daltevan.crypto.cms.AuthenticatedDataParser
import ru.daltevan.crypto.cms.RecipientInfo

@RunWith(RobolectricTestRunner::class)
class AuthKeyTest {
    /**
     * Pre-shared key bytes 0 through 31. verify hands this same array to the parser, so signatures
     * made from a stored container are checked against it.
     */
    private val key = ByteArray(32) { it.toByte() }
    /**
     * Validity bounds written into every container built by psk. saveGetListDeleteKeys reads them
     * back as epoch milliseconds.
     */
    private val notBefore = Date(1_700_000_000_000L)
    private val notAfter = Date(1_800_000_000_000L)
    /**
     * Fourteen characters, which create accepts. The five-character "12345" is refused with
     * KeyStorePasswordSizeInsufficient.
     */
    private val storePassword = "store-password"

    /**
     * Runs before each test, so every test starts initialized. initializeAndFinish relies on this
     * when it asserts isInitialized on entry.
     */
    @Before
    fun setUp() = AuthKey.initialize(AuthKeyDriver(RuntimeEnvironment.getApplication()))

    @After
    fun tearDown() {
        // runCatching swallows any exception from closing or erasing the store, so finish runs
        // whether or not those steps succeed.
        runCatching { KeyStore.getInstance().close().erase() }
        AuthKey.finish()
    }

    /**
     * Passes only if block throws an AuthKeyException of subtype E. If block returns normally,
     * fail throws an AssertionError, which is not an AuthKeyException and so escapes the catch. A
     * different AuthKeyException subtype is rethrown as an AssertionError that carries it as
     * cause. Any other exception propagates unchanged. E is reified so the is-check can run on the
     * caught value.
     */
    private inline fun <reified E : AuthKeyException> assertRefused(block: () -> Unit) {
        try {
            block()
            fail("expected " + E::class.simpleName)
        } catch (e: AuthKeyException) {
            if (e !is E) throw AssertionError("expected " + E::class.simpleName + ", got $e", e)
        }
    }

    /** A PSK container as plain PSKInformation DER, with the attributes that are not null. */
    private fun psk(clientId: String?, clientKeyId: String?): ByteArray {
        val attrs = ASN1EncodableVector()
        // The client id goes in as a UTF8String under the OID that the signing test later reads
        // back as the client id. A null id skips the attribute, which saveClientKeyRefusals uses
        // to provoke PSKParsingError.
        clientId?.let { attrs.add(Attribute(DERObjectIdentifier("1.2.840.113549.1.9.2"), DERSet(DERUTF8String(it)))) }
        clientKeyId?.let {
            // The key id is an OCTET STRING wrapping the DER of a UTF8String, not the bare text.
            // saveClientKey still returns it as the plain string, for example k1.
            attrs.add(Attribute(DERObjectIdentifier("1.2.840.113549.1.9.21"), DERSet(DEROctetString(DERUTF8String(it).derEncoded))))
        }
        return PSKInformation(AttributeTable(attrs), notBefore, notAfter, key).derEncoded
    }

    /**
     * Wraps data in CMS DigestedData using the 256-bit GOST R 34.11-2012 digest. This is the
     * second container form the store accepts.
     */
    private fun digested(data: ByteArray): ByteArray = CMSDigestedDataGenerator()
        .generate(CMSProcessableByteArray(data), TC26ObjectIdentifiers.tc26_gost3411_2012_256.id).encoded

    /**
     * Digests first, then password-encrypts that DigestedData with Kuznyechik CTR-ACPKM.
     * setContentType marks the inner content as DigestedData.
     */
    private fun encrypted(data: ByteArray, password: String): ByteArray = CMSEncryptedDataGenerator().run {
        setContentType(CMSObjectIdentifiers.digestedData.id)
        generate(CMSProcessableByteArray(digested(data)), TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm.id,
            password.toCharArray(), SecureRandom()).encoded
    }

    /**
     * create both makes and opens the store, as keyStoreCreateOpenCloseErase asserts, so callers
     * can save immediately.
     */
    private fun openStore(): KeyStore = KeyStore.getInstance().create(storePassword)

    @Test
    fun initializeAndFinish() {
        assertTrue(AuthKey.isInitialized())
        // A second initialize while already initialized is accepted and leaves AuthKey
        // initialized.
        AuthKey.initialize(AuthKeyDriver(RuntimeEnvironment.getApplication()))
        assertTrue(AuthKey.isInitialized())
        AuthKey.finish()
        assertFalse(AuthKey.isInitialized())
        // After finish, both KeyStore.getInstance and Utils.makeDigest refuse with
        // AuthKeyNotInitialized.
        assertRefused<AuthKeyException.AuthKeyNotInitialized> { KeyStore.getInstance() }
        assertRefused<AuthKeyException.AuthKeyNotInitialized> { Utils.makeDigest(ByteArray(1)) }
        // Re-initialized so that tearDown's close, erase and finish run against an initialized
        // library, as in the other tests.
        AuthKey.initialize(AuthKeyDriver(RuntimeEnvironment.getApplication()))
        assertTrue(AuthKey.isInitialized())
    }

    @Test
    fun keyStoreCreateOpenCloseErase() {
        val store = KeyStore.getInstance()
        assertFalse(store.isCreated())
        // State rules are checked in order: open needs an existing store, create needs none, erase
        // needs the store closed, and listing needs it open.
        assertRefused<AuthKeyException.KeyStoreIsNotCreated> { store.open(storePassword) }
        assertRefused<AuthKeyException.KeyStorePasswordSizeInsufficient> { store.create("12345") }
        store.create(storePassword)
        assertTrue(store.isCreated() && store.isOpen() && store.isEmpty())
        assertRefused<AuthKeyException.KeyStoreAlreadyCreated> { store.create(storePassword) }
        assertRefused<AuthKeyException.KeyStoreAlreadyOpen> { store.erase() }
        store.close()
        assertFalse(store.isOpen())
        assertRefused<AuthKeyException.KeyStoreIsClosed> { store.getClientKeyIdList() }
        // open returns the store itself, so the correct password can be chained straight into
        // isOpen.
        assertRefused<AuthKeyException.PasswordIncorrect> { store.open("wrong-password") }
        assertTrue(store.open(storePassword).isOpen())
        // close also returns the store, letting erase follow. Afterwards isCreated is false again.
        store.close().erase()
        assertFalse(store.isCreated())
    }

    @Test
    fun saveGetListDeleteKeys() {
        val store = openStore()
        // Each save returns the key id found inside the container. k3 is encrypted, so its
        // password must be passed as the second argument.
        assertEquals("k1", store.saveClientKey(psk("c1", "k1")))
        assertEquals("k2", store.saveClientKey(digested(psk("c2", "k2"))))
        assertEquals("k3", store.saveClientKey(encrypted(psk("c3", "k3"), "psk-pass"), "psk-pass"))
        assertEquals(setOf("k1", "k2", "k3"), store.getClientKeyIdList().toSet())
        assertFalse(store.isEmpty())

        // read back from the database after a restart, not from the cache
        AuthKey.finish()
        AuthKey.initialize(AuthKeyDriver(RuntimeEnvironment.getApplication()))
        val reopened = KeyStore.getInstance().open(storePassword)
        val k3 = reopened.getClientKey("k3")
        // The client id, the key id and both validity times come back from the database exactly as
        // written in psk.
        assertEquals(listOf("c3", "k3", notBefore.time, notAfter.time),
            listOf(k3.clientId, k3.clientKeyId, k3.notBeforeTime, k3.notAfterTime))
        assertEquals("c1", reopened.getClientKey("k1").clientId)

        reopened.deleteClientKey("k2")
        assertEquals(setOf("k1", "k3"), reopened.getClientKeyIdList().toSet())
        // Both reading the deleted k2 and deleting an id that was never saved throw KeyNotExists.
        assertRefused<AuthKeyException.KeyNotExists> { reopened.getClientKey("k2") }
        assertRefused<AuthKeyException.KeyNotExists> { reopened.deleteClientKey("unknown") }
    }

    @Test
    fun saveClientKeyRefusals() {
        val store = openStore()
        // An encrypted container opened with another password is refused as PasswordIncorrect.
        // Without any password, it is refused as PasswordNotProvided.
        assertRefused<AuthKeyException.PasswordIncorrect> {
            store.saveClientKey(encrypted(psk("c1", "k1"), "psk-pass"), "other-pass")
        }
        assertRefused<AuthKeyException.PasswordNotProvided> { store.saveClientKey(encrypted(psk("c1", "k1"), "psk-pass")) }
        // A container missing either the client id or the key id attribute fails parsing.
        assertRefused<AuthKeyException.PSKParsingError> { store.saveClientKey(psk(null, "k1")) }
        assertRefused<AuthKeyException.PSKParsingError> { store.saveClientKey(psk("c1", null)) }
        store.saveClientKey(psk("c1", "k1"))
        // Key ids must be unique: k1 is refused a second time even with another client id and in
        // DigestedData form.
        assertRefused<AuthKeyException.SavingExistingKeyError> { store.saveClientKey(digested(psk("c9", "k1"))) }
        assertFalse(store.isEmpty())
    }

    @Test
    fun signIsVerifiedByTheLibraryAndCountsUp() {
        val clientKey = openStore().let { it.getClientKey(it.saveClientKey(psk("c1", "k1"))) }
        // makeDigest yields a hex string. The signer takes it as is, while verify gets the decoded
        // bytes.
        val fingerprint = Utils.makeDigest("device".toByteArray())
        val document = "document".toByteArray()
        // All four optional attributes are switched on, and a 4-byte server nonce is set. The
        // nonce value is read back from the verified attributes below.
        val signer = AuthenticatedData(clientKey).apply {
            isClientIdInclude = true
            isClientKeyIdInclude = true
            isSigningTimeInclude = true
            isSequenceNumberInclude = true
            deviceFingerprint = fingerprint
            serverNonceValue = byteArrayOf(1, 2, 3, 4)
        }
        // Signs the same document twice with one signer and verifies both results, so attrs[1]
        // holds the second signature's attributes.
        val attrs = (1..2).map { verify(signer.sign(document), document, Hex.decode(fingerprint)) }
        assertEquals("c1", attrs[0]["1.2.840.113549.1.9.2"])
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), attrs[0]["1.2.840.113549.1.9.25.3"] as ByteArray)
        val first = attrs[0]["1.2.840.113549.1.9.25.4"] as BigInteger
        // The sequence-number attribute rises by exactly one between two signatures from the same
        // signer.
        assertEquals(first.add(BigInteger.ONE), attrs[1]["1.2.840.113549.1.9.25.4"])

        // Dropping one hex digit leaves an odd-length string; dropping two leaves a shorter
        // even-length one. Both are refused as DeviceFingerprintIncorrect.
        signer.deviceFingerprint = fingerprint.substring(1)
        assertRefused<AuthKeyException.DeviceFingerprintIncorrect> { signer.sign(document) }
        signer.deviceFingerprint = fingerprint.substring(2)
        assertRefused<AuthKeyException.DeviceFingerprintIncorrect> { signer.sign(document) }
        signer.deviceFingerprint = ""
        // With three nonce bytes instead of the four accepted above, signing fails with
        // ServerNonceSizeIncorrect.
        signer.serverNonceValue = byteArrayOf(1, 2, 3)
        assertRefused<AuthKeyException.ServerNonceSizeIncorrect> { signer.sign(document) }
        // A ClientKey built directly with zero validity times is refused when AuthenticatedData is
        // constructed, before any signing.
        assertRefused<AuthKeyException.ClientKeyObjectInvalid> { AuthenticatedData(ClientKey("c1", "k1", 0, 0)) }
    }

    /** Verifies detached authenticated data with the PSK; returns the authenticated attributes. */
    private fun verify(signed: ByteArray, document: ByteArray, fingerprint: ByteArray): Map<String, Any> {
        // The signature is detached, so the document is supplied separately with setContent. It is
        // read to its end before verify is called.
        val parser = AuthenticatedDataParser(ByteArrayInputStream(signed))
        assertTrue(parser.isDetached())
        parser.setContent(ByteArrayInputStream(document))
        parser.content.readBytes()
        // single fails the test unless exactly one recipient is present.
        val recipient = parser.recipientInfos.single() as RecipientInfo
        recipient.parameters[RecipientInfo.PRE_SHARED_KEY] = key
        // The recipient gets the same 32-byte key held in the PSK and the raw bytes behind the hex
        // fingerprint.
        recipient.parameters[RecipientInfo.DEVICE_FINGERPRINT] = fingerprint
        assertTrue(parser.verify(recipient))
        // Authenticated attributes are keyed by OID string. Values arrive as String, ByteArray or
        // BigInteger, as the casts in the signing test expect.
        return parser.verificationReport.authAttrs
    }

    @Test
    fun makeDigestIsStreebog256Hex() {
        // RFC 6986, example M1
        val m1 = "012345678901234567890123456789012345678901234567890123456789012".toByteArray()
        // makeDigest returns the 256-bit digest as lowercase hex. JDKMessageDigestTest expects the
        // same value for M1 from the provider's MessageDigest.
        assertEquals("9d151eefd8590b89daa6ba6cb74af9275dd051026bb149a452fd84e5e57b5500", Utils.makeDigest(m1))
    }
}
