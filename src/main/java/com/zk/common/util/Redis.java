/*
 * Wraps a Jedis connection pool built once from adms.properties. Each instance method borrows a
 * connection, runs one Redis command and hands the connection back through try-with-resources.
 * getJedis instead opens a separate connection outside the pool, which the caller must close. JSON
 * values are stored as plain strings.
 */
package com.zk.common.util;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.codehaus.jettison.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis访问, 连接池的地址与端口取自配置文件
 */
public class Redis {
	/**
	 * Created lazily by getInstance and shared afterwards.
	 */
	private static Redis instance;
	private final JedisPool pool;

	private Redis() {
		JedisPoolConfig config = new JedisPoolConfig();
		// redis.maxTotal caps the pooled connections, 64 by default.
		config.setMaxTotal(Integer.parseInt(setting("redis.maxTotal", "64")));
		// Connection timeout of 2000 ms and no password; the database index from the settings is
		// applied to every pooled connection.
		pool = new JedisPool(config, setting("redis.host", "127.0.0.1"), Integer.parseInt(setting("redis.port", "6379")),
				2000, null, Integer.parseInt(setting("redis.database", "0")));
	}

	private static String setting(String key, String defaultValue) {
		Properties props = PropertiesUtil.getProperties();
		// Uses the default when the key is absent and trims the value, so stray spaces in the file
		// do not break parseInt.
		return props.getProperty(key, defaultValue).trim();
	}

	/**
	 * synchronized so that concurrent first callers build only one pool.
	 */
	public static synchronized Redis getInstance() {
		if (instance == null) {
			instance = new Redis();
		}
		return instance;
	}

	/**
	 * 池外的单独连接, 首次使用时才连接
	 */
	public static Jedis getJedis() {
		// Not pooled: the caller owns this connection and must close it.
		Jedis jedis = new Jedis(setting("redis.host", "127.0.0.1"), Integer.parseInt(setting("redis.port", "6379")));
		int database = Integer.parseInt(setting("redis.database", "0"));
		// A new connection starts on database 0, so SELECT is sent only for another index.
		if (database != 0) {
			jedis.select(database);
		}
		return jedis;
	}

	public String get(String key) {
		// Closing a pooled Jedis returns it to the pool instead of closing the socket.
		try (Jedis jedis = pool.getResource()) {
			return jedis.get(key);
		}
	}

	public void set(String key, String value) {
		try (Jedis jedis = pool.getResource()) {
			jedis.set(key, value);
		}
	}

	public void expire(String key, int seconds) {
		try (Jedis jedis = pool.getResource()) {
			jedis.expire(key, seconds);
		}
	}

	public boolean exists(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.exists(key);
		}
	}

	public long del(String... keys) {
		// Returns 0 without contacting the server when no keys are given.
		if (keys == null || keys.length == 0) {
			return 0;
		}
		try (Jedis jedis = pool.getResource()) {
			return jedis.del(keys);
		}
	}

	public Set<String> keys(String pattern) {
		try (Jedis jedis = pool.getResource()) {
			// Scans every key in the database; the pattern uses Redis glob syntax.
			return jedis.keys(pattern);
		}
	}

	public String getType(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.type(key);
		}
	}

	/**
	 * 清空服务器所用的库
	 */
	public void flushAll() {
		try (Jedis jedis = pool.getResource()) {
			// Clears only the database this pool uses, not every database on the server.
			jedis.flushDB();
		}
	}

	public String ping() {
		try (Jedis jedis = pool.getResource()) {
			return jedis.ping();
		}
	}

	public boolean rpush(String key, String... values) {
		try (Jedis jedis = pool.getResource()) {
			// True when the list is non-empty after the push.
			return jedis.rpush(key, values) > 0;
		}
	}

	public long lpush(String key, String... values) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.lpush(key, values);
		}
	}

	public String lpop(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.lpop(key);
		}
	}

	public List<String> lrange(String key) {
		// The range 0 to -1 covers the whole list.
		return lrange(key, 0, -1);
	}

	public List<String> lrange(String key, long start, long end) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.lrange(key, start, end);
		}
	}

	public long llenKey(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.llen(key);
		}
	}

	/**
	 * A count of 0 removes every occurrence of the value; a positive count removes that many from
	 * the head.
	 */
	public long lrem(String key, long count, String value) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.lrem(key, count, value);
		}
	}

	public long sadd(String key, String... members) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.sadd(key, members);
		}
	}

	public long srem(String key, String... members) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.srem(key, members);
		}
	}

	public Set<String> smembers(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.smembers(key);
		}
	}

	public long scardKey(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.scard(key);
		}
	}

	public String getFromHash(String key, String field) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.hget(key, field);
		}
	}

	public void setValueToHash(String key, String field, String value) {
		try (Jedis jedis = pool.getResource()) {
			jedis.hset(key, field, value);
		}
	}

	public long delFromHash(String key, String... fields) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.hdel(key, fields);
		}
	}

	/**
	 * 读取JSON值, 键不存在时返回null
	 */
	public JSONObject getJson(String key) {
		// A missing key gives null; a value that is not JSON throws IllegalStateException.
		String value = get(key);
		if (value == null) {
			return null;
		}
		try {
			return new JSONObject(value);
		} catch (Exception e) {
			throw new IllegalStateException("not JSON: " + key, e);
		}
	}

	/**
	 * Stores the JSON text as a plain string value, readable back through getJson.
	 */
	public void setJson(String key, JSONObject json) {
		set(key, json.toString());
	}
}
