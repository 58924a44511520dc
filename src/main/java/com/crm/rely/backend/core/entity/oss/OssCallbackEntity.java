/*
 * Callback fields sent by OSS, plus a toString that turns them back into JSON text for signature
 * checking.
 */
package com.crm.rely.backend.core.entity.oss;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;

/**
 * oss上传回调的内容，字段顺序与签名时的回调模板相同
 */
@Data
public class OssCallbackEntity {

    /**
     * A private mapper, so settings on the application's mapper cannot change the text toString
     * produces.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private String mimeType;

    private String filePath;

    private String ip;

    private Long size;

    private Integer fileType;

    private Integer height;

    private Integer width;

    /**
     * 还原oss发送的JSON回调内容，用于验证签名
     */
    @Override
    public String toString() {
        try {
            // The output depends on the field order above, which matches the sign template, so
            // adding, removing or reordering fields changes the text. Null fields come out as
            // null.
            return OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // toString cannot throw a checked exception, so a serialization failure is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
