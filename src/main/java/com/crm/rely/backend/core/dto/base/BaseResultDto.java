/*
 * Response body shape shared by handlers and interceptors: a numeric code, a short message code
 * and optional data. The static factories fix the codes 200, 500, 401 and 403 and leave data null,
 * which appears as "data":null in JSON.
 */
package com.crm.rely.backend.core.dto.base;

import lombok.Data;

/**
 * 统一返回结果
 */
@Data
public class BaseResultDto<T> {

    private int code;

    private String message;

    private T data;

    public BaseResultDto(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public BaseResultDto(int code, String message) {
        this(code, message, null);
    }

    /**
     * 成功
     */
    public static BaseResultDto success(String message) {
        return new BaseResultDto(200, message);
    }

    /**
     * 失败
     */
    public static BaseResultDto error(String message) {
        return new BaseResultDto(500, message);
    }

    /**
     * 未登录
     */
    public static BaseResultDto unLogin() {
        return new BaseResultDto(401, "un_login");
    }

    /**
     * 账号受限
     */
    public static BaseResultDto restrictedLogin() {
        return new BaseResultDto(403, "restricted_login");
    }
}
