/*
 * Remembers X509CRLs with a PublicKey for each, matching CRLs by their encoded bytes and expiring
 * entries after a timeout read once at class load. store keeps the first key and timestamp for a
 * CRL; containsCrl purges expired entries before its lookup, while getKey does no purge and can
 * still return the key of an entry past its timeout. The public methods synchronize on the cache
 * instance.
 */
package ru.daltevan.crypto.provider;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.CRC32;

public class X509CRLCache
{
    /**
     * Timeout in milliseconds, static, so all instances share it.
     */
    private static long timeout = readTimeout();

    /**
     * Maps CrlEntry keys to PublicKey values.
     */
    private Hashtable entries = new Hashtable();

    private void purgeExpired()
    {
        Enumeration enumeration = entries.keys();

        while (enumeration.hasMoreElements())
        {
            CrlEntry entry = (CrlEntry)enumeration.nextElement();

            // For example, an entry stored at time t with the default 3600000 ms timeout is
            // dropped by the first purge after t + 3600000.
            if (System.currentTimeMillis() > (entry.timestamp + timeout))
            {
                entries.remove(entry);
            }
        }
    }

    private static long readTimeout()
    {
        long to = -1L;

        try
        {
            String timeoutName = (String)AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return System.getProperty("ru.daltevan.crypto.provider.X509CRLCache.timeout");
                    }
            });

            if (timeoutName != null)
            {
                // A value that fails to parse throws here and is caught, leaving -1.
                to = Integer.valueOf(timeoutName).intValue();
            }
        }
        catch (Exception e)
        {
            // ignore exceptions
        }

        // Missing, unparsable or negative values all fall back to one hour; 0 is kept.
        if (to < 0)
        {
            to = 60 * 60 * 1000;        // 1h default
        }

        return to;
    }

    public synchronized void store(X509CRL crl, PublicKey key)
    {
        CrlEntry entry = new CrlEntry(crl);

        // An equal CRL already present keeps its original key and timestamp.
        if (!entries.containsKey(entry))
        {
            entries.put(entry, key);
        }
    }

    public synchronized boolean containsCrl(X509CRL crl)
    {
        // Expired entries are purged first, so an expired CRL is not found.
        purgeExpired();

        return entries.containsKey(new CrlEntry(crl));
    }

    public synchronized PublicKey getKey(X509CRL crl)
    {
        return (PublicKey)entries.get(new CrlEntry(crl));
    }

    /**
     * Equality ignores the timestamp, so a lookup entry made now still matches an older stored one
     * with the same CRL.
     */
    private class CrlEntry
    {
        protected X509CRL crl;
        protected long timestamp;

        public CrlEntry(X509CRL crl)
        {
            this.crl = crl;

            this.timestamp = System.currentTimeMillis();
        }

        public boolean equals(Object o)
        {
            if (o == null)
            {
                return false;
            }

            if (getClass() != o.getClass())
            {
                return false;
            }

            CrlEntry other = (CrlEntry)o;

            if (crl == other.crl)
            {
                return true;
            }

            try
            {
                if (!Arrays.equals(crl.getEncoded(), other.crl.getEncoded()))
                {
                    return false;
                }
            }
            catch (CRLException e)
            {
                // A CRL whose encoding cannot be read equals only itself.
                return false;
            }

            return true;
        }

        public int hashCode()
        {
            byte[] encoding;

            try
            {
                encoding = crl.getEncoded();
            }
            catch (CRLException e)
            {
                // An unreadable encoding hashes to 0, which stays consistent with equals.
                return 0;
            }

            CRC32 crc = new CRC32();

            crc.update(encoding);

            // CRC32 yields a 32-bit value in a long; the cast keeps those bits, so equal encodings
            // give equal hashes, as equals requires.
            return (int)crc.getValue();
        }
    }
}
