package com.crm.rely.backend.core.entity.oss;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * oss签名请求
 */
@Data
public class OssSignEntity {

    /**
     * 客户端地址，由请求获得
     */
    private String ip;

    /**
     * 文件类型
     */
    @NotNull
    private Integer fileType;
}
