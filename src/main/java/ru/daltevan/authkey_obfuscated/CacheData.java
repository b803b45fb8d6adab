package ru.daltevan.authkey_obfuscated;

/**
 * The cache data that ClientKeyRepository reads: the stored key store state.
 */
public interface CacheData {
    String getKeyStoreState();
}
