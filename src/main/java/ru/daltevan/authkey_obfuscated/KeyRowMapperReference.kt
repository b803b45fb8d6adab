package ru.daltevan.authkey_obfuscated

import kotlin.jvm.functions.Function5
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to CacheDataImpl.mapKeyFromDB with arity 5. The name and descriptor strings must
 * match that method's signature if it changes.
 */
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
        p1: String,
        p2: String,
        p3: ByteArray,
        p4: Long,
        p5: Long,
    ): ClientKeyWithValue {
        return (this.receiver as CacheDataImpl).mapKeyFromDB(p1, p2, p3, p4, p5)
    }
}
