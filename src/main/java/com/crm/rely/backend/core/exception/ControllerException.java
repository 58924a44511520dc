/*
 * Unchecked exception whose message is a short code such as un_login, not prose.
 */
package com.crm.rely.backend.core.exception;

/**
 * 控制器异常，message为返回给调用方的错误码
 */
public class ControllerException extends RuntimeException {

    public ControllerException(String message) {
        super(message);
    }
}
