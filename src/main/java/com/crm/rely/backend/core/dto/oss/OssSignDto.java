/*
 * Fields a client copies into its direct OSS upload form; sign fills every one of them.
 */
package com.crm.rely.backend.core.dto.oss;

import lombok.Data;

/**
 * oss上传所需的签名信息
 */
@Data
public class OssSignDto {

    private String accessId;

    private String policy;

    private String signature;

    /**
     * 上传目录
     */
    private String dir;

    /**
     * 上传地址
     */
    private String host;

    /**
     * 过期时间，秒
     */
    private Long expire;

    /**
     * base64的回调设置
     */
    private String callback;
}
