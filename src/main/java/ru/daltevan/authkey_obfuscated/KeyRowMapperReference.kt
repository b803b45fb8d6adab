/*
 * Bound function reference of arity 5 to CacheDataImpl.mapKeyFromDB, used by KeyRowCursorMapper.
 * invoke recovers the receiver passed to the constructor by casting and forwards the five values
 * unchanged; the descriptor string states the method's JVM parameter and return types.
 */
package ru.daltevan.authkey_obfuscated

import kotlin.jvm.functions.Function5
import kotlin.jvm.internal.FunctionReferenceImpl

internal class KeyRowMapperReference(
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
