/*
 * Resolves the logged-in account from the Access-Token header in three steps: decrypt the header,
 * read the plain token's key to get the entity key, then read the entity itself. The shorter
 * overloads default to InfoEntity and to returning null instead of throwing.
 */
package com.crm.rely.backend.util;

import com.crm.rely.backend.core.entity.login.InfoEntity;
import com.crm.rely.backend.core.exception.ControllerException;
import com.crm.rely.backend.service.RedisService;
import com.google.common.base.Strings;

import javax.servlet.http.HttpServletRequest;

/**
 * 从请求的Access-Token读取登陆信息
 */
public class HttpServletRequestUtil {

    /**
     * 获取登陆信息，未登录时为null
     */
    public static InfoEntity getLoginInfo(HttpServletRequest request, RedisService redisService) throws Exception {
        return getLoginInfo(InfoEntity.class, request, redisService);
    }

    /**
     * 以tClass获取登陆信息，未登录时为null
     */
    public static InfoEntity getLoginInfo(Class<?> tClass, HttpServletRequest request, RedisService redisService)
            throws Exception {
        return getLoginInfo(tClass, request, redisService, false);
    }

    /**
     * 以tClass获取登陆信息，未登录时required为true则抛出un_login，否则为null
     */
    public static InfoEntity getLoginInfo(Class<?> tClass, HttpServletRequest request, RedisService redisService,
                                          boolean required) throws Exception {
        InfoEntity entity = null;
        // decrypt yields null for a missing or undecryptable header, so a forged token falls
        // through to the not-logged-in result.
        String decryptString = AESUtil.decrypt(request.getHeader("Access-Token"));
        if (!Strings.isNullOrEmpty(decryptString)) {
            // 明文token对应实体的key
            String value = redisService.getString(decryptString.split("!@#")[0]);
            // value is the entity key, such as user:42; if it is absent, the token no longer maps
            // to an account.
            if (!Strings.isNullOrEmpty(value)) {
                // The entity is read as tClass and cast to InfoEntity, so tClass must be
                // InfoEntity or a subclass for the cast to succeed.
                entity = (InfoEntity) redisService.getEntity(value, tClass);
            }
        }
        if (entity == null && required) {
            // Only when required is true does a missing login become a ControllerException
            // carrying un_login; otherwise null reaches the caller.
            throw new ControllerException("un_login");
        }
        return entity;
    }
}
