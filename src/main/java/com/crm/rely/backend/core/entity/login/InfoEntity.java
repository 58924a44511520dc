/*
 * Login entity kept in Redis under the prefix code plus id. In the tests, valid 0 is turned away
 * with 403.
 */
package com.crm.rely.backend.core.entity.login;

import com.crm.rely.backend.core.constant.PrefixEnum;

import lombok.Data;

/**
 * 登陆信息
 */
@Data
public class InfoEntity {

    private PrefixEnum prefix;

    private Long id;

    /**
     * 1为可用
     */
    private Integer valid;
}
