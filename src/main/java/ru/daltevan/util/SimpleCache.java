package ru.daltevan.util;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>Simple cache object.</p>
 *
 * <p>Используется для временного хранения ключей, сессий.</p>
 */
public class SimpleCache<K, V> {
	/**
	 * The time to live is in seconds and is converted to milliseconds in put.
	 */
	private long timeToLive = 60L;
	private final AtomicLong hits = new AtomicLong();
	private final AtomicLong replacements = new AtomicLong();
	private final AtomicLong misses = new AtomicLong();
	private final AtomicLong expirations = new AtomicLong();
    private final ReentrantLock lock = new ReentrantLock();
	private final Map<K,Entry> cache;

	/**
	 * Creates a new cache instance with a capacity of 1000 entries.
	 */
	public SimpleCache() {
	    // The map is synchronized for calls made outside the lock, such as remove, size and clear.
	    cache = Collections.synchronizedMap(new BoundedMap<K, Entry>(1000));
	}

	/**
	 * Creates a new cache instance.
     *
     * @param timeToLive время жизни в секундах.
     * @param capacity максимальное кол-во.
	 */
	public SimpleCache(long timeToLive, int capacity) {
        this.timeToLive = timeToLive;
	    cache = Collections.synchronizedMap(new BoundedMap<K, Entry>(capacity));
	}

	/**
	 * Clears the cache.
	 */
	public void clear() {
		cache.clear();
	}

	/**
	 * Determines if the key is present in the cache.
     *
     * @param key object key
     * @return true if the cache contains key; otherwise, false
	 */
	public boolean containsKey(K key){
		// This goes through get, so it updates the hit and miss counters and removes an expired
		// entry.
		return get(key) != null;
	}

	/**
	 * Gets a value from the cache.
     *
     * @param key object key
     * @return value associated to key
	 */
	public V get(K key){
	    try{
	        lock.lock();
            // The map is in access order, so a read moves the entry to the most recent end and
            // eviction drops the least recently used entry.
            Entry entry = cache.get(key);
            if(null != entry){
                // An entry whose expiresAt equals the current time is already expired. Expired
                // entries are removed only when read, so size may still count them.
                if(System.currentTimeMillis() < entry.expiresAt){
                    hits.incrementAndGet();
                    entry.accessCount++;
                    entry.lastAccess = System.currentTimeMillis();
                    return entry.value;
                }else{
                    expirations.incrementAndGet();
                    cache.remove(key);
                }
            }else{
                misses.incrementAndGet();
            }
            return null;
        }finally{
            lock.unlock();
        }
    }

	/**
	 * Number of seconds an entry added to the cache will live.
     *
     * @return TTL in seconds
     */
    public long getTimeToLive(){
        return timeToLive;
    }

	/**
	 * Adds a value to the cache for the specified key.
     *
     * @param key object key
     * @param value object value to cache
	 */
	public void put(K key, V value){
	    // With a 60 second TTL, the entry expires at now + 60000 ms.
	    put(key,value, System.currentTimeMillis() + (timeToLive * 1000));
	}

	/**
	 * Adds a value to the cache for the specified key.
     *
     * @param key object key
     * @param value object value to cache
     * @param expiresAt time (in milliseconds) when this entry expires
	 */
	public void put(K key, V value, long expiresAt) {
		try{
	        lock.lock();
            // A new value for an existing key, live or expired, replaces it with its own expiry.
            if(cache.put(key, new Entry(value,expiresAt)) != null){
                replacements.incrementAndGet();
            }
        }finally{
            lock.unlock();
        }
    }

	/**
	 * Adds a value to the cache for the specified key.
     *
     * @param key object key
     * @param value object value to cache
     * @param expiresAt time (in Date) when this entry expires
	 */
	public void put(K key, V value, Date expiresAt){
	    // A null Date throws NullPointerException.
	    put(key,value,expiresAt.getTime());
	}

	/**
	 * Removes an entry from the cache and returns the value.
	 *
	 * @param key object key
     * @return value object value removed from cache
	 */
	public V remove(K key){
	    // The value is returned even if the entry has already expired.
	    Entry entry = cache.remove(key);
	    if(null != entry){
	        return entry.value;
	    }
	    return null;
	}

	/**
	 * Current number of entries in the cache
     *
     * @return size
	 */
	public int size(){
		return cache.size();
	}

	/**
	 * The counters run since construction, and clear does not reset them.
	 */
	@Override
	public String toString(){
		StringBuilder str = new StringBuilder();
		str.append("size=");
		str.append(cache.size());
		str.append(" hit=");
		str.append(hits);
		str.append(" replace=");
		str.append(replacements);
		str.append(" miss=");
		str.append(misses);
		str.append(" expire=");
		str.append(expirations);
		return str.toString();
	}

	private class Entry {
		private final V value;

		private long lastAccess;

		private final long expiresAt;

		private long accessCount;

		private Entry(V value, long expiresAt){
			this.value = value;
			this.expiresAt = expiresAt;
		}
	}

	private class BoundedMap<K,V> extends LinkedHashMap<K,V>{

        private final int capacity;

		public BoundedMap(int capacity){
            // Room for capacity+1 entries at load factor 1.0 avoids resizing before eviction. The
            // flag true selects access order.
            super(capacity+1, 1.0f, true);
            this.capacity = capacity;
		}


        @Override
        protected boolean removeEldestEntry(Map.Entry<K,V> eldest){
            // Once a put takes the size past capacity, the least recently accessed entry is
            // dropped, so at most capacity entries remain.
            return size() > capacity;
        }
    }
}
