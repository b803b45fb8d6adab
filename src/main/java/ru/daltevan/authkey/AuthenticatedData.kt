/*
 * Builds CMS AuthenticatedData messages protected by a MAC under a pre-shared client key.
 * Construction fetches the logger from the shared Koin container and accepts only keys that carry
 * a key value. Callers set the public flags, fingerprint, nonce and algorithm, then call sign.
 * sign pulls its dependencies from the container, checks the optional inputs, advances the stored
 * sign counter, and feeds recipient, algorithm and chosen attributes into
 * AuthenticatedDataGenerator before writing the document through it. equals and hashCode cover the
 * key and every setting, comparing the nonce by content.
 */
package ru.daltevan.authkey

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.util.Date

import org.bouncycastle.asn1.DERUTF8String
import ru.daltevan.authkey.logger.LogLevel
import ru.daltevan.authkey_obfuscated.AuthKeyKoin
import ru.daltevan.authkey_obfuscated.AuthKeyLogger
import ru.daltevan.authkey_obfuscated.AuthenticatedDataParams
import ru.daltevan.authkey_obfuscated.CacheDataImpl
import ru.daltevan.authkey_obfuscated.ClientKeyRepository
import ru.daltevan.authkey_obfuscated.ClientKeyWithValue
import ru.daltevan.authkey_obfuscated.CmsCodec
import ru.daltevan.authkey_obfuscated.IncrementSignCounter
import ru.daltevan.crypto.cms.AuthenticatedDataGenerator
import ru.daltevan.crypto.cms.PSKInfo
import ru.daltevan.crypto.cms.Recipient
import org.bouncycastle.util.encoders.Hex

/**
 * Класс, объекты которого создаются и используются для реализации механизма создания
 * криптографических подписей документов в формате CMS AuthenticatedData на ключах MAC.
 *
 * @property clientKey reference to 'key identifier'
 * @constructor Creates instance to manipulate with signing process
 */
public class AuthenticatedData(private val clientKey: ClientKey) {
    /** Признак присоединенной подписи                 */
    public var isAttached: Boolean = false
    /** Признак включения clientId                     */
    public var isClientIdInclude: Boolean = false
    /** Признак включения clientKeyId                  */
    public var isClientKeyIdInclude: Boolean = false
    /** Признак включения signingTime                  */
    public var isSigningTimeInclude: Boolean = false
    /** Признак включения защиты спецификации алг-мов  */
    public var isCmsAlgorithmProtectionInclude: Boolean = false
    /** Признак включения sequenceNumber               */
    public var isSequenceNumberInclude: Boolean = false
    /** Отпечаток устройства, HEX-строка               */
    public var deviceFingerprint: String = ""
    /** Нонс сервера, дополнительное поле              */
    public var serverNonceValue: ByteArray? = null
    /** Алгоритм подписания */
    public var macAlgorithm: Algorithms = Algorithms.HMAC_GOSTR3411_2012_256

    /**
     * The constructor key narrowed to ClientKeyWithValue; it is assigned only in init, so every
     * instance that exists has a key value to MAC with.
     */
    private val clientKeyValuable: ClientKeyWithValue

    init {
        // The container is read under a lock on AuthKeyKoin, the same lock sign uses; a null
        // koinApplication means the library is not initialized and construction fails.
        val logger = synchronized(AuthKeyKoin) {
            AuthKeyKoin.koinApplication?.koin?.get<AuthKeyLogger>()
                ?: throw AuthKeyException.AuthKeyNotInitialized(null)
        }

        // A plain ClientKey has no key value, so it is logged and rejected here rather than at
        // signing time.
        if (clientKey !is ClientKeyWithValue) {
            logger.logInvalidKey()
            throw AuthKeyException.ClientKeyObjectInvalid(null)
        } else {
            this.clientKeyValuable = clientKey
        }
    }

    private fun validateSignParameters(cryptographicFunctions: CmsCodec) {
        if (deviceFingerprint.isNotEmpty()) {
            val fingerprint = try {
                // Any decoding exception, such as from a non-hex character, is turned into
                // DeviceFingerprintIncorrect.
                Hex.decode(deviceFingerprint)
            } catch (e: Exception) {
                throw AuthKeyException.DeviceFingerprintIncorrect("String does not comply with HEX format")
            }
            // The fingerprint must decode to exactly 32 bytes, that is 64 hex characters; "ab"
            // decodes to 1 byte and is rejected.
            if (fingerprint.size != 32) throw AuthKeyException.DeviceFingerprintIncorrect(
                "Incorrect size, provided " + fingerprint.size + "bytes binary"
            )
        }
        // Copied into a local because a mutable property cannot be smart-cast to non-null; a null
        // nonce skips the check, 3 bytes fail, 4 pass.
        val nonce = serverNonceValue
        if (nonce != null) {
            // Минимально допустимый размер нонса - 4 байта
            if (nonce.size < 4) throw AuthKeyException.ServerNonceSizeIncorrect(null)
        }
    }

    /**
     * Calculate authenticated data with Mac according params for current configuration
     *
     * @param document
     *        the data binary represent
     *
     * @return authenticated data as binary
     *
     * @throws AuthKeyException
     *             if any validation or signing problem appears. Message reflects detailed cause.
     */
    public fun sign(
        document: ByteArray,
    ): ByteArray {

        // All three dependencies are fetched in one locked block, so a missing container fails
        // before the counter is touched.
        val (
            logger,
            cmsCodec,
            clientKeyRepository) = synchronized(AuthKeyKoin) {
            Triple(
                AuthKeyKoin.koinApplication?.koin?.get<AuthKeyLogger>()
                    ?: throw AuthKeyException.AuthKeyNotInitialized(null),
                AuthKeyKoin.koinApplication?.koin?.get<CmsCodec>()
                    ?: throw AuthKeyException.AuthKeyNotInitialized(null),
                AuthKeyKoin.koinApplication?.koin?.get<ClientKeyRepository>()
                    ?: throw AuthKeyException.AuthKeyNotInitialized(null)
            )
        }
        logger.log(LogLevel.DEBUG, "AuthenticatedData.sign")
        logger.log(LogLevel.DEBUG, this.toString())
        // Validation runs before the counter increment, so rejected input does not consume a
        // sequence number.
        validateSignParameters(cmsCodec)
        // Shadows the property: an empty string becomes null so no fingerprint attribute is added,
        // otherwise the already checked 32 bytes.
        val deviceFingerprint =
            if (this.deviceFingerprint.isEmpty()) null else Hex.decode(this.deviceFingerprint)

        // Получение счетчика подписей с его обновлением в хранилище
        clientKeyRepository.logger.log(LogLevel.DEBUG, "RepositoryImpl, getSignIncrement")
        // The repository's cache is used as CacheDataImpl to reach its database provider for the
        // counter transaction.
        val cacheData = clientKeyRepository.cacheData as CacheDataImpl
        cacheData.logger.log(LogLevel.DEBUG, "CacheDataImpl, getSignIncrementWithUpdate")
        // The counter is advanced on every sign call, even when isSequenceNumberInclude is false;
        // the result comes back as a Number and is widened to Long, and any failure becomes
        // StorageError with the original message.
        val signIncrement = try {
            (cacheData.databaseProvider.withDatabase(IncrementSignCounter) as Number).toLong()
        } catch (e: Exception) {
            cacheData.logger.log(LogLevel.WARNING, "Database error during increment transaction")
            throw AuthKeyException.StorageError(e.message)
        }
        logger.log(LogLevel.DEBUG, "AuthenticatedData, signIncrement from DB = $signIncrement")

        // Формируем подпись на запрошенном MAC
        logger.log(LogLevel.INFO, "AuthenticatedData, signing started")
        // Gathers the settings; sequenceNumber is set only when requested, e.g. counter 7 with the
        // flag off gives null and no attribute.
        val params = AuthenticatedDataParams(
            isClientIdInclude = isClientIdInclude,
            isClientKeyIdInclude = isClientKeyIdInclude,
            isSigningTimeInclude = isSigningTimeInclude,
            isCmsAlgorithmProtectionInclude = isCmsAlgorithmProtectionInclude,
            sequenceNumber = if (isSequenceNumberInclude) signIncrement else null,
            deviceFingerprint = deviceFingerprint,
            serverNonceValue = serverNonceValue
            )
        // Algorithm and attachment flag are read once into locals for the rest of the method.
        val macAlgorithm = this.macAlgorithm
        val isAttached = this.isAttached

        val keyValue = clientKeyValuable.keyValue
        // The key id is DER-encoded as a UTF8String; the same bytes serve as the PSK identifier
        // and as the key-id attribute.
        val clientKeyIdEncoded = DERUTF8String(clientKeyValuable.clientKeyId).getDEREncoded()
        val stream = ByteArrayOutputStream()
        // The when has no else, so as an expression it compiles only because these two constants
        // cover every Algorithms entry.
        val macAlgorithmOid = when (macAlgorithm) {
            Algorithms.HMAC_GOSTR3411_2012_256 -> "1.2.643.7.1.1.4.1"
            Algorithms.HMAC_GOSTR3411_2012_512 -> "1.2.643.7.1.1.4.2"
        }
        try {
            val generator = AuthenticatedDataGenerator(stream)
            // Output is detached unless isAttached is set, so with the default false the document
            // itself is not embedded.
            generator.setDetached(!isAttached)
            generator.setMacAlgorithm(macAlgorithmOid)
            generator.addRecipient(Recipient(PSKInfo(keyValue, clientKeyIdEncoded)))
            // Дополнительные аутентифицируемые атрибуты
            if (params.isClientIdInclude) {
                // The client id goes in as the plain string from the key.
                generator.authAttrs.put("1.2.840.113549.1.9.2", clientKeyValuable.clientId)
            }
            if (params.isClientKeyIdInclude) {
                // Reuses the DER-encoded bytes, not the raw string.
                generator.authAttrs.put("1.2.840.113549.1.9.21", clientKeyIdEncoded)
            }
            if (params.isSigningTimeInclude) {
                // Stamped with the current time at signing, so two signatures of the same document
                // differ.
                generator.authAttrs.put("1.2.840.113549.1.9.5", Date())
            }
            if (params.isCmsAlgorithmProtectionInclude) {
                // The enum constant itself is passed as the attribute value.
                generator.authAttrs.put("1.2.840.113549.1.9.52", macAlgorithm)
            }
            params.sequenceNumber?.let {
                // The counter value is passed as a BigInteger.
                generator.authAttrs.put("1.2.840.113549.1.9.25.4", BigInteger.valueOf(it))
            }
            params.deviceFingerprint?.let {
                generator.authAttrs.put("1.3.6.1.4.1.5849.2.1.3", it)
            }
            params.serverNonceValue?.let {
                generator.authAttrs.put("1.2.840.113549.1.9.25.3", it)
            }
            // The document is written only after every attribute is set; close completes the
            // structure into the stream, and any exception from these steps becomes
            // SigningProcessError.
            generator.open().write(document)
            generator.close()
        } catch (e: Exception) {
            throw AuthKeyException.SigningProcessError(e.message)
        }
        // The encoded message is copied out of the in-memory buffer before returning.
        val authenticatedData = stream.toByteArray()
        stream.close()
        logger.log(LogLevel.DEBUG, "AuthenticatedData, data signed successfully")
        return authenticatedData
    }

    //============================================================================================
    /**
     * Formation of controlled string representation for [AuthenticatedData] with limit
     * of allowed fields number
     *
     * @return string representation of [AuthenticatedData] object
     */
    override fun toString(): String =
        """AuthenticatedData(
   clientKey=$clientKey, 
   isClientIdInclude=$isClientIdInclude, 
   isClientKeyIdInclude=$isClientKeyIdInclude, 
   isSigningTimeInclude=$isSigningTimeInclude, 
   isSequenceNumberInclude=$isSequenceNumberInclude, 
   isCmsAlgorithmProtectionInclude=${isCmsAlgorithmProtectionInclude}, 
   deviceFingerprint=$deviceFingerprint, 
   serverNonceValue=${serverNonceValue?.contentToString()}, 
   isAttached=$isAttached, 
   signatureAlgorithm=$macAlgorithm)"""

    //============================================================================================
    /**
     * Equality check for two objects  of [AuthenticatedData] types
     *
     * @param other an object reference for comparison with this instance
     * @return result of comparison
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass means an instance of a subclass never equals an AuthenticatedData.
        if (other == null || javaClass != other.javaClass) return false

        other as AuthenticatedData

        // Delegates to ClientKey.equals, which compares ids and validity times.
        if (clientKey != other.clientKey) return false
        if (isClientIdInclude != other.isClientIdInclude) return false
        if (isClientKeyIdInclude != other.isClientKeyIdInclude) return false
        if (isSigningTimeInclude != other.isSigningTimeInclude) return false
        if (isSequenceNumberInclude != other.isSequenceNumberInclude) return false
        if (isCmsAlgorithmProtectionInclude != other.isCmsAlgorithmProtectionInclude) return false
        if (deviceFingerprint != other.deviceFingerprint) return false
        // contentEquals on nullable arrays treats two nulls as equal, null versus non-null as
        // unequal, and otherwise compares bytes rather than identity.
        if (!serverNonceValue.contentEquals(other.serverNonceValue)) return false
        if (isAttached != other.isAttached) return false
        if (macAlgorithm != other.macAlgorithm) return false

        return true
    }

    //============================================================================================
    /**
     * Calculate hash code for object of hashing purposes
     *
     * @return hash code of [AuthenticatedData]
     */
    override fun hashCode(): Int {
        // Combines the same fields equals compares, each step multiplying by 31, so equal objects
        // get equal codes.
        var result = clientKey.hashCode()
        result = 31 * result + isClientIdInclude.hashCode()
        result = 31 * result + isClientKeyIdInclude.hashCode()
        result = 31 * result + isSigningTimeInclude.hashCode()
        result = 31 * result + isSequenceNumberInclude.hashCode()
        result = 31 * result + isCmsAlgorithmProtectionInclude.hashCode()
        result = 31 * result + deviceFingerprint.hashCode()
        // Hashed by content to stay consistent with contentEquals; a null nonce contributes 0.
        result = 31 * result + (serverNonceValue?.contentHashCode() ?: 0)
        result = 31 * result + isAttached.hashCode()
        result = 31 * result + macAlgorithm.hashCode()
        return result
    }
}
