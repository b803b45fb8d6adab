/*
 * Presents CacheDataImpl.mapKeyFromDB as a bound five-argument function reference that
 * KeyCursorMapper calls; invoke casts the stored receiver back to CacheDataImpl and forwards the
 * row values in order. The signature string gives that method's JVM parameter and return types.
 */
package ru.daltevan.authkey_obfuscated

import kotlin.jvm.functions.Function5
import kotlin.jvm.internal.FunctionReferenceImpl

internal class KeyMapperReference(
    receiver: CacheDataImpl,
) : FunctionReferenceImpl(
    5,
    receiver,
    CacheDataImpl::class.java,
    "mapKeyFromDB",
    "mapKeyFromDB(Ljava/lang/String;Ljava/lang/String;[BJJ)Lru/daltevan/authkey_obfuscated/ClientKeyWithValue;",
    0,
),
    Function5<String, String, ByteArray, Long, Long, Any?> {
    override fun invoke(
        clientKeyId: String,
        clientId: String,
        clientKeyValue: ByteArray,
        notBeforeTime: Long,
        notAfterTime: Long,
    ): ClientKeyWithValue {
        return (this.receiver as CacheDataImpl).mapKeyFromDB(clientKeyId, clientId, clientKeyValue, notBeforeTime, notAfterTime)
    }
}
