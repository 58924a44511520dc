/*
 * Defines the OSS contract used by the upload controller. sign produces signature and policy data
 * before a client uploads. verifyOSSCallback checks the later upload notification against a body
 * string, and delete removes stored files by path.
 */
package com.crm.login.rely.backend.service;

import com.crm.rely.backend.core.dto.oss.OssSignDto;
import com.crm.rely.backend.core.entity.oss.OssSignEntity;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface OssService {

    public OssSignDto sign(OssSignEntity ossSignEntity, HttpServletRequest request, HttpServletResponse response)
            throws
            Exception;

    /**
     * This overload takes the client IP as an explicit argument alongside the entity and servlet
     * objects.
     */
    public OssSignDto sign(OssSignEntity ossSignEntity, String ip, HttpServletRequest request,
                           HttpServletResponse response) throws Exception;

    /**
     * 验证ali的oss的回调地址的正确性
     *
     * @param request
     * @param body
     * @return
     * @throws Exception
     */
    public boolean verifyOSSCallback(HttpServletRequest request, String body) throws Exception;

    /**
     * 删除oss文件
     *
     * @param paths
     */
    public void delete(List<String> paths) throws Exception;
}
