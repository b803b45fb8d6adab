package ru.daltevan.authkey

/**
 * Supported HMAC algorithms based on GOST R 34.11-2012.
 */
public enum class Algorithms {
    /** HMAC with the 256-bit GOST R 34.11-2012 digest. */
    HMAC_GOSTR3411_2012_256,

    /** HMAC with the 512-bit GOST R 34.11-2012 digest. */
    HMAC_GOSTR3411_2012_512;
}
