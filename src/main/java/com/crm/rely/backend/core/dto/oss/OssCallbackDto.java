/*
 * What is returned for a stored upload: its type, image size, object path and file name; in the
 * tests the name is the last segment of the path.
 */
package com.crm.rely.backend.core.dto.oss;

import lombok.Data;

/**
 * 上传成功的文件信息
 */
@Data
public class OssCallbackDto {

    private Integer fileType;

    private Integer height;

    private Integer width;

    private String path;

    private String name;
}
