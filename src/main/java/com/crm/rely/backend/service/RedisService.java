/*
 * Writes values to Redis as JSON text through StringRedisTemplate and reads them back with
 * Jackson. save never sets an expiry, saveObject sets one in milliseconds, and every getter
 * returns null for a missing key.
 */
package com.crm.rely.backend.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Redis读写，值以JSON保存
 */
@Service
public class RedisService {

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * 保存实体，不过期
     */
    public void save(String key, Object entity) throws Exception {
        // A string saved here is stored quoted: abc becomes "abc" with its quotes, and getString
        // reads abc back.
        stringRedisTemplate.opsForValue().set(key, objectMapper.writeValueAsString(entity));
    }

    /**
     * 保存值，millis毫秒后过期
     */
    public void saveObject(String key, Object value, long millis) throws Exception {
        stringRedisTemplate.opsForValue().set(key, objectMapper.writeValueAsString(value), millis, TimeUnit.MILLISECONDS);
    }

    /**
     * 读取值，不存在时为null
     */
    public Object getObject(String key) throws Exception {
        // Reading as Object yields Jackson's generic types, such as a map for a JSON object.
        return getEntity(key, Object.class);
    }

    /**
     * 读取字符串，不存在时为null
     */
    public String getString(String key) throws Exception {
        return getEntity(key, String.class);
    }

    /**
     * 以tClass读取实体，不存在时为null
     */
    public <T> T getEntity(String key, Class<T> tClass) throws Exception {
        String json = stringRedisTemplate.opsForValue().get(key);
        // The null check keeps a missing key from reaching readValue.
        return json == null ? null : objectMapper.readValue(json, tClass);
    }

    /**
     * 删除
     */
    public void remove(String key) {
        stringRedisTemplate.delete(key);
    }
}
