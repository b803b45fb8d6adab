/*
 * Turns a byte payload into CMS digested data and then password-encrypts that into CMS encrypted
 * data, and unwraps such payloads back to the original bytes. unwrapData also accepts bare
 * digested data and passes input that does not parse as CMS through unchanged. Failures are mapped
 * onto AuthKeyException subtypes, and each successful step is logged at debug level through the
 * supplied logger.
 */
package ru.daltevan.authkey_obfuscated

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.security.SecureRandom

import kotlin.text.Charsets

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers
import ru.daltevan.authkey.AuthKeyException
import ru.daltevan.authkey.logger.LogLevel
import ru.daltevan.cms.CMSContentInfoParser
import ru.daltevan.cms.CMSDigestedData
import ru.daltevan.cms.CMSDigestedDataGenerator
import ru.daltevan.cms.CMSEncryptedData
import ru.daltevan.cms.CMSEncryptedDataGenerator
import ru.daltevan.cms.CMSInternalException
import ru.daltevan.cms.CMSProcessableByteArray
import org.bouncycastle.util.encoders.Hex

@Suppress("SpellCheckingInspection")
internal class CmsCodec(val logger: AuthKeyLogger) {
    @Suppress("SpellCheckingInspection")
    fun finalize() {
    }

    companion object {

        @JvmStatic
        fun toHex(byteArray: ByteArray): String {
            val output = Hex.encode(byteArray)
            return String(output, Charsets.UTF_8)
        }
    }

    @Throws(AuthKeyException.InternalCryptographicError::class)
    fun wrapData(data: ByteArray, password: String): ByteArray {
        val digestAlg = TC26ObjectIdentifiers.tc26_gost3411_2012_256.id
        val encrAlg = TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm.id
        var objectToSend: ByteArray
        try {
            var message = CMSProcessableByteArray(data)
            val digestGen = CMSDigestedDataGenerator()
            // The digest is computed over the original data, and its encoded form becomes the
            // plaintext for the encryption step.
            val digestedData = digestGen.generate(message, digestAlg)
            objectToSend = digestedData.encoded
            logger.log(LogLevel.DEBUG, "data digested")
            message = CMSProcessableByteArray(objectToSend)
            val edg = CMSEncryptedDataGenerator()
            // Records the inner content type as digested data, which is what unwrapData parses
            // after decryption.
            edg.setContentType(CMSObjectIdentifiers.digestedData.id)
            val encryptedData: CMSEncryptedData = edg.generate(message, encrAlg, password.toCharArray(), SecureRandom())
            objectToSend = encryptedData.encoded
            logger.log(LogLevel.DEBUG, "data encrypted")
        } catch (e: Exception) {
            // A failure of any type in either step is rethrown as an internal cryptographic error
            // that carries only the message.
            throw AuthKeyException.InternalCryptographicError(e.message)
        }
        return objectToSend
    }

    @Suppress("SpellCheckingInspection")
    @Throws(
        IOException::class,
        AuthKeyException.InternalCryptographicError::class,
        AuthKeyException.PasswordIncorrect::class,
        AuthKeyException.PasswordNotProvided::class
    )
    fun unwrapData(data: ByteArray, password: String?): ByteArray {
        val result: ByteArray
        val message: String
        // Starts as plain data so that input the parser rejects falls through to the pass-through
        // branch.
        var type: String = CMSObjectIdentifiers.data.id
        val stream: InputStream = ByteArrayInputStream(data)
        try {
            type = CMSContentInfoParser(stream).contentType
        } catch (e: CMSInternalException) {
            // not a CMS structure: treated as plain data
        } finally {
            stream.close()
        }

        if (type == CMSObjectIdentifiers.encryptedData.id) {
            // A null password is an error only when the data is actually encrypted, and the other
            // branches ignore it.
            if (password == null) {
                throw AuthKeyException.PasswordNotProvided(null)
            }
            val value: ByteArray
            try {
                val encryptedData = CMSEncryptedData(data)
                value = encryptedData.getContent(password.toCharArray())
            } catch (e: Exception) { // internal cms error or wrong contentType or other errors
                throw AuthKeyException.InternalCryptographicError(e.message)
            }
            // Decryption errors count as internal errors, but decrypted output that fails to parse
            // as digested data is reported as a wrong password.
            result = try {
                val digestedData = CMSDigestedData(value)
                digestedData.content
            } catch (e: Exception) {
                throw AuthKeyException.PasswordIncorrect(e.message)
            }
            message = "encrypted data decrypted"
        } else if (type == CMSObjectIdentifiers.digestedData.id) {
            result = try {
                val digestedData = CMSDigestedData(data)
                digestedData.content
            } catch (e: Exception) {
                throw AuthKeyException.InternalCryptographicError(e.message)
            }
            message = "digested data decoded"
        } else {
            // Anything else, including other CMS content types, is returned as is.
            result = data
            message = "data was not encrypted"
        }
        logger.log(LogLevel.DEBUG, message)
        return result
    }
}
