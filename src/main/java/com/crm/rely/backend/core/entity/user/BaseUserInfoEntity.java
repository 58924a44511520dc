package com.crm.rely.backend.core.entity.user;

import com.crm.rely.backend.core.entity.login.InfoEntity;

/**
 * 用户的登陆信息
 */
public class BaseUserInfoEntity extends InfoEntity {
}
