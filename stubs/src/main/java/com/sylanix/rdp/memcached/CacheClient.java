// Stand-in for the maker's platform cache client, written from its callers in this tree:
// Java-serialized objects kept in the local memcached through spymemcached.
package com.sylanix.rdp.memcached;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

public class CacheClient {
	private final MemcachedClient client;

	public CacheClient(String servers) throws IOException {
		client = new MemcachedClient(AddrUtil.getAddresses(servers));
	}

	public void save(String key, Object object) {
		save(key, object, 0L);
	}

	public void save(String key, Object object, long expireInSeconds) {
		try {
			client.set(key, (int) expireInSeconds, object).get();
		} catch (Exception e) {
			throw new MemcachedException("cache save failed: " + key, e);
		}
	}

	public Object get(String key) {
		try {
			return client.get(key);
		} catch (RuntimeException e) {
			throw new MemcachedException("cache get failed: " + key, e);
		}
	}

	/** The values in the order of the keys, null where a key is not cached. */
	public List<Object> gets(List<String> keys) {
		try {
			Map<String, Object> found = client.getBulk(keys);
			List<Object> values = new ArrayList<Object>();
			for (String key : keys) {
				values.add(found.get(key));
			}
			return values;
		} catch (RuntimeException e) {
			throw new MemcachedException("cache gets failed: " + keys, e);
		}
	}

	public void delete(String key) {
		try {
			client.delete(key).get();
		} catch (Exception e) {
			throw new MemcachedException("cache delete failed: " + key, e);
		}
	}

	public void shutdown() {
		client.shutdown();
	}
}
