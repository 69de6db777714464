// Stand-in for the framework's Redis helper: hands on to a Jedis client at the given URL.
package kd.mpscmm.msplan.mservice.service.batchtask.util;

import redis.clients.jedis.Jedis;

public class JedisManager {
    private final Jedis jedis;

    public JedisManager(String url) {
        this.jedis = new Jedis(url);
    }

    public Jedis get() {
        return jedis;
    }

    public void close() {
        jedis.close();
    }
}
