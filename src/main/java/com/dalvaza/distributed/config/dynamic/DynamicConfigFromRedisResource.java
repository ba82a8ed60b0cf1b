/*
 * Loads properties from Redis on each poll. It opens a fresh Jedis connection using the
 * dynamic.redis.* system properties and returns only spring.application.name.
 */
package com.dalvaza.distributed.config.dynamic;

import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class DynamicConfigFromRedisResource extends AbstractDynamicConfigResource{

    @Override
    public Map<String, Object> loadSource() {
        //从redis中获得数据，存放在Map中，然后返回
        // 每次轮询的连接用完即关闭
        try (Jedis j = new Jedis(System.getProperty("dynamic.redis.host", "203.0.113.7"), Integer.getInteger("dynamic.redis.port", 6380))) {
            String password = System.getProperty("dynamic.redis.password", "<redis-password>");
            // Authentication is skipped when dynamic.redis.password is set but empty.
            if (!password.isEmpty()) j.auth(password);
            Map<String,Object> map = new HashMap<String, Object>();
            // A missing key puts a null value into the map.
            map.put("spring.application.name", j.get("spring.application.name"));
            return map;
        }
    }

}
