package com.crm.rely.backend.core.entity.custom;

import com.crm.rely.backend.core.entity.login.InfoEntity;

/**
 * 自定义用户的登陆信息
 */
public class BaseCustomInfoEntity extends InfoEntity {
}
