/*
 * Manages client pre-shared keys. An incoming transport container is unwrapped and parsed; the key
 * bytes are re-wrapped under the key-store password and stored. Keys are then served decrypted
 * from an in-memory cache that falls back to the database. A key-store state value lets
 * checkPassword test a password without any stored key. The state is random bytes wrapped with the
 * password and stored as hex. Database calls go through the DatabaseProvider of cacheData cast to
 * CacheDataImpl, and their exceptions are logged as warnings and rethrown as StorageError.
 */
package ru.daltevan.authkey_obfuscated

import java.security.SecureRandom
import java.util.Calendar
import java.util.Date
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.DERObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.cms.Attribute
import ru.daltevan.asn1.cms.AttributeTable
import ru.daltevan.asn1.psk.PSKInformation
import ru.daltevan.authkey.AuthKeyException
import ru.daltevan.authkey.logger.LogLevel
import org.bouncycastle.util.encoders.Hex

internal class ClientKeyRepository(
    val cacheData: CacheData,
    private val cryptographicFunctions: CmsCodec,
    val logger: AuthKeyLogger
) {
    /**
     * Decrypted keys by clientKeyId: filled by saveKey and getClientKey, emptied by clearKeys and
     * deleteClientKey, and not used by getAllEncryptedClientKeys.
     */
    val keyCache = mutableMapOf<String, ClientKeyWithValue>()

    /**
     * Returns the new clientKeyId. Steps run in order: unwrap with the transport password, parse,
     * extract ids, re-wrap under keyStorePassword, duplicate check, insert, cache; any failure
     * throws before the cache is touched.
     */
    fun saveKey(
        transportPsk: ByteArray,
        transportKeyPassword: String?,
        keyStorePassword: String
    ): String {
        logger.log(LogLevel.DEBUG, "RepositoryImpl.saveKey")
        val pskDecMessage =
            cryptographicFunctions.unwrapData(transportPsk, transportKeyPassword)
        val pskLogger = cryptographicFunctions.logger
        // Any parse failure, including a null result, becomes PSKParsingError without the cause
        // message.
        val pSKInformation = try {
            PSKInformation.getInstance(pskDecMessage)!!
        } catch (e: Exception) {
            throw AuthKeyException.PSKParsingError(null)
        }

        // A missing psk field or octet content throws NullPointerException from !!, mapped here to
        // PSKParsingError.
        val clientKeyValue = try {
            pSKInformation.psk!!.octets!!
        } catch (e: NullPointerException) {
            throw AuthKeyException.PSKParsingError(null)
        }
        // Missing validity or notBeforeDate makes the key start now; times are epoch milliseconds.
        val notBeforeTime = (pSKInformation.validity?.notBeforeDate ?: Date()).time
        // Если срок окончания не указан, ключ действует 15 месяцев с начала действия
        val defaultNotAfter = Calendar.getInstance().apply {
            time = Date(notBeforeTime)
            // Calendar.add clamps the day of month, so a start on the 31st ends on the last day of
            // a shorter target month.
            add(Calendar.MONTH, 15)
        }
        // An explicit notAfterDate wins; with no validity at all the key runs from now to now plus
        // 15 months.
        val notAfterTime = pSKInformation.validity?.notAfterDate?.time
            ?: defaultNotAfter.time.time

        // These logs show the raw parsed dates, so they print null where the defaults above were
        // applied.
        pskLogger.log(LogLevel.DEBUG, "PSK notBefore= ${pSKInformation.validity?.notBeforeDate}")
        pskLogger.log(LogLevel.DEBUG, "PSK notAfter= ${pSKInformation.validity?.notAfterDate}")

        var clientId: String? = null
        var clientKeyId: String? = null

        // Without an attribute set both ids stay null and the check after the loop throws
        // PSKParsingError.
        pSKInformation.attributes?.let { pskAttributes ->
            val attrs = AttributeTable(pskAttributes).toLinkedHashMap()
                as LinkedHashMap<DERObjectIdentifier, Attribute>
            attrs.values.forEach { attribute ->
                when (attribute.attrType.id) {
                    "1.2.840.113549.1.9.2" -> {
                        // Only the attribute's first value is read; a value that is not a
                        // UTF8String is ignored, leaving clientId null.
                        val listAttribute = attribute.attrValues.getObjectAt(0).derObject
                        when (listAttribute) {
                            is DERUTF8String -> {
                                clientId = listAttribute.string
                                pskLogger.log(LogLevel.DEBUG, "PSK clientId= ${listAttribute.string}")
                            }
                        }
                    }
                    "1.2.840.113549.1.9.21" -> {
                        // The value must be an OCTET STRING whose content is itself a DER-encoded
                        // UTF8String; other outer types are ignored.
                        val listAttribute = attribute.attrValues.getObjectAt(0).derObject
                        when (listAttribute) {
                            is DEROctetString -> {
                                try {
                                    // A read failure or a different inner type
                                    // (ClassCastException) becomes PSKParsingError with the cause
                                    // message.
                                    val asn1InputStream =
                                        ASN1InputStream(listAttribute.octets)
                                    clientKeyId =
                                        (asn1InputStream.readObject() as DERUTF8String).string
                                } catch (e: Exception) {
                                    throw AuthKeyException.PSKParsingError(e.message)
                                }
                                pskLogger.log(LogLevel.DEBUG, "PSK clientKeyId= $clientKeyId")
                            }
                        }
                    }
                }
            }
        }
        // Both ids are required; for example, a container with a clientId but no key-id attribute
        // fails here.
        if(clientKeyId == null || clientId == null) {
            throw AuthKeyException.PSKParsingError("Container does not contain clientKeyId or clientId")
        }

        val clientKeyWithValue =
            ClientKeyWithValue(
                notBeforeTime,
                notAfterTime,
                clientId!!, clientKeyId!!, clientKeyValue
            )

        // Only the key bytes are wrapped; validity and ids go to insertKey as they are.
        val encryptedValue =
            cryptographicFunctions.wrapData(clientKeyWithValue.keyValue, keyStorePassword)
        val encryptedClientKey = ClientKeyWithValue(
            clientKeyWithValue.notBeforeTime,
            clientKeyWithValue.notAfterTime,
            clientKeyWithValue.clientId,
            clientKeyWithValue.clientKeyId,
            encryptedValue
        )

        // Requires cacheData to be a CacheDataImpl; another implementation throws
        // ClassCastException here.
        val cacheDataImpl = cacheData as CacheDataImpl
        cacheDataImpl.logger.log(LogLevel.DEBUG, "CacheDataImpl, saveKey")
        // executeAsOne fails unless exactly one row comes back, and that failure is also reported
        // as StorageError.
        val keyExists = try {
            cacheDataImpl.databaseProvider.withDatabase { database ->
                database.keyQueries.isKeyExists(encryptedClientKey.clientKeyId)
            }.executeAsOne()
        } catch (e: Exception) {
            cacheDataImpl.logger.log(LogLevel.WARNING, "Database error during checking for existing key")
            throw AuthKeyException.StorageError(e.message)
        }
        // A duplicate clientKeyId is rejected before insert, so an existing record is not
        // replaced.
        if (keyExists) {
            throw AuthKeyException.SavingExistingKeyError(null)
        }
        try {
            cacheDataImpl.databaseProvider.withDatabase { database ->
                database.keyQueries.insertKey(
                    encryptedClientKey.notBeforeTime,
                    encryptedClientKey.notAfterTime,
                    encryptedClientKey.clientKeyId,
                    encryptedClientKey.clientId,
                    encryptedClientKey.keyValue
                )
            }
        } catch (e: Exception) {
            cacheDataImpl.logger.log(LogLevel.WARNING, "Database error during saving key")
            throw AuthKeyException.StorageError(e.message)
        }

        // The plaintext key is cached, not the wrapped one, so a later getClientKey for this id
        // returns it without unwrapping.
        keyCache[clientKeyWithValue.clientKeyId] = clientKeyWithValue
        return clientKeyWithValue.clientKeyId
    }

    /**
     * Unwraps the state made by initKeyStore: success gives CORRECT, PasswordIncorrect gives
     * INCORRECT, no state gives NOT_SET; other exceptions propagate.
     */
    fun checkPassword(password: String): PasswordCheckResult {
        return cacheData.getKeyStoreState()?.let { salt ->
            try {
                // Hex.decode turns the stored hex text back into wrapped bytes; the unwrapped
                // bytes are discarded.
                cryptographicFunctions.unwrapData(Hex.decode(salt), password)
                PasswordCheckResult.CORRECT
            } catch (e: AuthKeyException.PasswordIncorrect) {
                PasswordCheckResult.INCORRECT
            }
        } ?: PasswordCheckResult.NOT_SET
    }

    /**
     * A cache hit returns at once without using keyStorePassword. A miss checks existence
     * (KeyNotExists if absent), loads the row, unwraps the value and caches the result.
     */
    fun getClientKey(clientKeyId: String, keyStorePassword: String): ClientKeyWithValue {
        logger.log(LogLevel.DEBUG, "RepositoryImpl, getClientKey")
        var clientKey: ClientKeyWithValue? =
            if (keyCache.containsKey(clientKeyId)) keyCache.getValue(clientKeyId) else null
        if (clientKey == null) {
            val cacheDataImpl = cacheData as CacheDataImpl
            cacheDataImpl.logger.log(LogLevel.DEBUG, "CacheDataImpl, getClientKey")
            val keyExists = try {
                cacheDataImpl.databaseProvider.withDatabase { database ->
                    database.keyQueries.isKeyExists(clientKeyId)
                }.executeAsOne()
            } catch (e: Exception) {
                cacheDataImpl.logger.log(LogLevel.WARNING, "Database error during checking for existing key")
                throw AuthKeyException.StorageError(e.message)
            }
            if (!keyExists) {
                throw AuthKeyException.KeyNotExists(null)
            }
            val encryptedClientKey = try {
                // The mapper reorders id, keyId, keyValue, notBefore, notAfter into the
                // constructor's notBefore, notAfter, clientId, clientKeyId, keyValue.
                cacheDataImpl.databaseProvider.withDatabase { database ->
                    database.keyQueries.selectKeyById(clientKeyId) { id, keyId, keyValue, notBefore, notAfter ->
                        ClientKeyWithValue(notBefore, notAfter, id, keyId, keyValue)
                    }
                }.executeAsOne()
            } catch (e: Exception) {
                cacheDataImpl.logger.log(LogLevel.WARNING, "Database error during getting one key")
                throw AuthKeyException.StorageError(e.message)
            }

            logger.log(LogLevel.DEBUG, "RepositoryImpl, decryptClientKeysValue")
            // Unwrap errors such as a wrong password are outside any try, so they propagate
            // unwrapped and nothing is cached.
            val decryptedValue =
                cryptographicFunctions.unwrapData(encryptedClientKey.keyValue, keyStorePassword)
            clientKey = ClientKeyWithValue(
                encryptedClientKey.notBeforeTime,
                encryptedClientKey.notAfterTime,
                encryptedClientKey.clientId,
                encryptedClientKey.clientKeyId,
                decryptedValue
            )
            keyCache[clientKeyId] = clientKey
        }
        return clientKey
    }

    /**
     * Lists every stored key with values still wrapped; keyCache is neither read nor filled.
     */
    fun getAllEncryptedClientKeys(): List<ClientKeyWithValue> {
        logger.log(LogLevel.DEBUG, "RepositoryImpl, getAllEncryptedClientKeys")
        val cacheDataImpl = cacheData as CacheDataImpl
        cacheDataImpl.logger.log(LogLevel.DEBUG, "CacheDataImpl, getAllClientKeys")
        return try {
            cacheDataImpl.databaseProvider.withDatabase { database ->
                database.keyQueries.selectAllKeys { id, keyId, keyValue, notBefore, notAfter ->
                    ClientKeyWithValue(notBefore, notAfter, id, keyId, keyValue)
                }
            }.executeAsList()
        } catch (e: Exception) {
            cacheDataImpl.logger.log(LogLevel.WARNING, "Database error during getting all keys")
            throw AuthKeyException.StorageError(e.message)
        }
    }

    /**
     * Инициализация хранилища ключей.
     * Валидация ранее установленного пароля остается на ответственности потребителя
     */
    fun initKeyStore(password: String) {
        // 32 random bytes are wrapped with the password; only the wrapped form is kept, since
        // checkPassword needs only a successful unwrap.
        val wrapKey = ByteArray(32).let { array ->
            SecureRandom().nextBytes(array)
            cryptographicFunctions.wrapData(array, password)
        }

        // Stored as hex because checkPassword reads it back through Hex.decode.
        val state = CmsCodec.toHex(wrapKey)
        val cacheDataImpl = cacheData as CacheDataImpl
        cacheDataImpl.logger.log(LogLevel.DEBUG, "CacheDataImpl, setKeyStoreStateParameter")
        try {
            // Existing keys are not re-wrapped here; they stay under whatever password wrapped
            // them.
            cacheDataImpl.databaseProvider.withDatabase { database ->
                database.stateQueries.setKeystoreState(state)
            }
        } catch (e: Exception) {
            cacheDataImpl.logger.log(LogLevel.WARNING, "Database error during setting state")
            throw AuthKeyException.StorageError(e.message)
        }
    }

    /**
     * Проверка, ранее инициализировано ли хранилище
     *
     * @return True if exists.
     **/
    fun hasKeyStoreState(): Boolean {
        // Uses the same state read as checkPassword, so false here means checkPassword returns
        // NOT_SET.
        return cacheData.getKeyStoreState() != null
    }

    /**
     * Очистка всех ключей клиента и состояния хранилища.
     */
    fun clearKeys() {
        // The cache is emptied first, so it is empty even if the database transaction then fails.
        keyCache.clear()
        val cacheDataImpl = cacheData as CacheDataImpl
        try {
            cacheDataImpl.databaseProvider.withDatabase { database ->
                database.transactionWithResult(false, ClearTablesTransaction(database))
            }
        } catch (e: Exception) {
            cacheDataImpl.logger.log(LogLevel.WARNING, "Database error during clearing storage transaction")
            throw AuthKeyException.StorageError(e.message)
        }
    }

    /**
     * Удаление одного ключа клиента.
     */
    fun deleteClientKey(clientKeyId: String) {
        logger.log(LogLevel.DEBUG, "RepositoryImpl, deleteClientKey")
        // The cached copy is dropped before the existence check, so it is gone even when
        // KeyNotExists is thrown.
        keyCache.remove(clientKeyId)
        val cacheDataImpl = cacheData as CacheDataImpl
        cacheDataImpl.logger.log(LogLevel.DEBUG, "CacheDataImpl, deleteClientKey")
        val keyExists = try {
            cacheDataImpl.databaseProvider.withDatabase { database ->
                database.keyQueries.isKeyExists(clientKeyId)
            }.executeAsOne()
        } catch (e: Exception) {
            cacheDataImpl.logger.log(LogLevel.WARNING, "Database error during checking existing key")
            throw AuthKeyException.StorageError(e.message)
        }
        if (!keyExists) {
            throw AuthKeyException.KeyNotExists(null)
        }
        try {
            cacheDataImpl.databaseProvider.withDatabase { database ->
                database.keyQueries.deleteKeyById(clientKeyId)
            }
        } catch (e: Exception) {
            cacheDataImpl.logger.log(LogLevel.WARNING, "Database error during saving key")
            throw AuthKeyException.StorageError(e.message)
        }
    }
}
