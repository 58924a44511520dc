/*
 * Produces random UUID strings in the 36-character hyphenated form.
 */
package com.crm.rely.backend.util;

import java.util.UUID;

/**
 * UUID工具
 */
public class UUIDUtil {

    /**
     * 新的随机UUID
     */
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
