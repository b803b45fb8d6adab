/*
 * Remembers X.509 certificates for a limited time, treating two certificates as the same when
 * their encodings match. add stores a timestamped entry unless an equal one is already held.
 * contains first drops every entry older than the timeout, then looks up. Both are synchronized on
 * the cache instance because they share the entries set.
 */
package ru.daltevan.crypto.provider;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.CRC32;

public class X509CertificateCache {
    /**
     * Read once when the class loads, in milliseconds.
     */
    private static long timeoutMillis = readTimeout();
    private HashSet entries = new HashSet();

    private void removeExpired() {
        Iterator iterator = this.entries.iterator();

        while(iterator.hasNext()) {
            CacheEntry entry = (CacheEntry)iterator.next();
            // With the default timeout of 3600000, an entry stamped at t=1000 is removed once the
            // clock passes 3601000.
            if (System.currentTimeMillis() > entry.timestamp + timeoutMillis) {
                iterator.remove();
            }
        }

    }

    // Reads the cache timeout from a system property; defaults to one hour.
    private static long readTimeout() {
        long timeout = -1L;

        try {
            String value = (String)AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return System.getProperty("ru.daltevan.crypto.provider.X509CertificateCache.timeout");
                }
            });
            if (value != null) {
                // Non-numeric text or values outside int range throw and are caught; a negative
                // result then falls to the default, while zero makes entries expire after one
                // millisecond.
                timeout = (long)Integer.valueOf(value);
            }
        } catch (Exception e) {
            // fall back to the default timeout
        }

        if (timeout < 0L) {
            timeout = 3600000L;
        }

        return timeout;
    }

    public synchronized void add(X509Certificate certificate) {
        CacheEntry entry = new CacheEntry(certificate);
        // An equal entry already present keeps its original timestamp, so adding again does not
        // extend its lifetime.
        if (!this.entries.contains(entry)) {
            this.entries.add(entry);
        }

    }

    public synchronized boolean contains(X509Certificate certificate) {
        // Expired entries are purged first, so an expired certificate is not found.
        this.removeExpired();

        return this.entries.contains(new CacheEntry(certificate));
    }

    private class CacheEntry {
        protected X509Certificate certificate;
        protected long timestamp;

        public CacheEntry(X509Certificate certificate) {
            this.certificate = certificate;
            this.timestamp = System.currentTimeMillis();
        }

        public boolean equals(Object other) {
            if (other == null) {
                return false;
            } else if (this.getClass() != other.getClass()) {
                return false;
            } else {
                CacheEntry otherEntry = (CacheEntry)other;
                // Identical references short-circuit; otherwise the encoded bytes are compared,
                // and an encoding failure counts as not equal.
                if (this.certificate == otherEntry.certificate) {
                    return true;
                } else {
                    boolean equal;
                    try {
                        equal = Arrays.equals(this.certificate.getEncoded(), otherEntry.certificate.getEncoded());
                    } catch (CertificateEncodingException e) {
                        return false;
                    }

                    if (!equal) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }

        public int hashCode() {
            byte[] encoded;
            try {
                encoded = this.certificate.getEncoded();
            } catch (CertificateEncodingException e) {
                return 0;
            }

            CRC32 crc = new CRC32();
            // The hash is the CRC32 of the same encoding that equals compares, truncated to int,
            // so equal entries hash alike; an encoding failure hashes to 0.
            crc.update(encoded);
            return (int)crc.getValue();
        }
    }
}
