/*
 * Writes a result body directly to a servlet response as UTF-8 JSON.
 */
package com.crm.rely.backend.util;

import com.crm.rely.backend.core.dto.base.BaseResultDto;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;

/**
 * 拦截器返回结果
 */
public class InteceptorResultUtil {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * 以UTF-8的JSON写出结果
     */
    public static void returnResult(HttpServletResponse response, BaseResultDto result) throws Exception {
        // The encoding is set before getWriter, because the writer's charset is fixed once the
        // writer is obtained.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The plain mapper produces the form the tests expect, such as
        // {"code":401,"message":"un_login","data":null}.
        response.getWriter().write(OBJECT_MAPPER.writeValueAsString(result));
    }
}
