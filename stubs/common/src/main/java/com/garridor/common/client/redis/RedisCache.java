package com.garridor.common.client.redis;

import redis.clients.jedis.JedisPooled;

/**
 * Stand-in for the maker's shared library (not part of this product): a string cache over a Redis
 * server, through the Jedis client.
 */
public class RedisCache implements AutoCloseable {
    private final JedisPooled jedis;

    public RedisCache(String host, int port) {
        this.jedis = new JedisPooled(host, port);
    }

    /** The cached value, or null when the key is absent. */
    public String get(String key) {
        return jedis.get(key);
    }

    public void set(String key, String value) {
        jedis.set(key, value);
    }

    @Override
    public void close() {
        jedis.close();
    }
}
