/*
 * Two account kinds, each supplying the text that goes before the id: PREFIX_USER with id 42 gives
 * user:42. Saved entities carry the constant's name, not its code.
 */
package com.crm.rely.backend.core.constant;

/**
 * 账号类型，code加id为登陆实体在Redis中的key
 */
public enum PrefixEnum {
    PREFIX_CUSTOM("custom:"),
    PREFIX_USER("user:");

    private final String code;

    PrefixEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
