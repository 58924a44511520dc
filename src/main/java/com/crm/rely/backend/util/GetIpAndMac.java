/*
 * Picks the client address for a request.
 */
package com.crm.rely.backend.util;

import com.google.common.base.Strings;

import javax.servlet.http.HttpServletRequest;

/**
 * 获取客户端地址
 */
public class GetIpAndMac {

    /**
     * X-Forwarded-For的第一个地址，没有时为请求的远程地址
     */
    public static String getIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (Strings.isNullOrEmpty(forwarded)) {
            return request.getRemoteAddr();
        }
        // For a header "A, B" the result is "A"; trim drops the space that follows a comma.
        return forwarded.split(",")[0].trim();
    }
}
