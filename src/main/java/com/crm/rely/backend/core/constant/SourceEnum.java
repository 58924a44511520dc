/*
 * Two login sources; in the tests the code ends an account's token key after "!@#", as in
 * user:42!@#web.
 */
package com.crm.rely.backend.core.constant;

/**
 * 登陆来源，WEB为30分钟，其他为7天
 */
public enum SourceEnum {
    WEB("web"),
    APP("app");

    private final String code;

    SourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
