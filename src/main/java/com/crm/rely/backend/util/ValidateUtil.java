/*
 * Checks string parameters for real content.
 */
package com.crm.rely.backend.util;

import com.google.common.base.Strings;

/**
 * 参数校验
 */
public class ValidateUtil {

    /**
     * 字符串有内容时为true
     */
    public static boolean vStringNull(String value) {
        // Null, empty and whitespace-only strings all give false; " a " gives true.
        return !Strings.isNullOrEmpty(value) && !value.trim().isEmpty();
    }
}
