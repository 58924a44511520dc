/*
 * Exposes two POST endpoints under /file for OSS uploads. /sign stamps the caller's IP onto the
 * request entity and delegates to OssService for signature and policy data. /callback checks the
 * upload notification's fields, verifies it through OssService, and then returns file metadata
 * with the file name taken from the path. Successful results are wrapped in BaseResultDto with
 * code 200.
 */
package com.crm.login.rely.backend.controller;

import com.crm.login.rely.backend.service.OssService;
import com.crm.rely.backend.core.dto.base.BaseResultDto;
import com.crm.rely.backend.core.dto.oss.OssCallbackDto;
import com.crm.rely.backend.core.dto.oss.OssSignDto;
import com.crm.rely.backend.core.entity.oss.OssCallbackEntity;
import com.crm.rely.backend.core.entity.oss.OssSignEntity;
import com.crm.rely.backend.util.GetIpAndMac;
import com.crm.rely.backend.util.ValidateUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/file")
public class UploadController {

    @Autowired
    private OssService ossService;

    /**
     * 获取oss上传所需的签名，policy等信息，用于后续oss上传操作
     *
     * @param ossSignEntity
     * @param request
     * @param response
     * @return
     */
    @PostMapping(value = "/sign")
    public BaseResultDto<OssSignDto> sign(@RequestBody @Valid OssSignEntity ossSignEntity, HttpServletRequest
            request, HttpServletResponse response) throws Exception {
        // The IP is read from the servlet request and overwrites any value the client sent in the
        // body, so signing always sees the server-observed address.
        ossSignEntity.setIp(GetIpAndMac.getIp(request));
        OssSignDto ossSignDto = ossService.sign(ossSignEntity, request, response);
        return new BaseResultDto(200, "success", ossSignDto);
    }

    /**
     * 回调
     *
     * @param ossCallbackEntity
     * @param request
     * @param response
     * @return
     */
    @PostMapping(value = "/callback")
    public BaseResultDto callback(@RequestBody OssCallbackEntity ossCallbackEntity, HttpServletRequest request,
                           HttpServletResponse response) throws Exception {

        // ret becomes true, rejecting the callback, when any ValidateUtil.vStringNull check on
        // mime type, file path or IP returns false, or when size or file type is null or not above
        // zero.
        boolean ret = !ValidateUtil.vStringNull(ossCallbackEntity.getMimeType()) || !ValidateUtil.vStringNull(ossCallbackEntity
                .getFilePath
                ()) || !ValidateUtil.vStringNull(ossCallbackEntity.getIp()) || ossCallbackEntity.getSize() == null ||
                (ossCallbackEntity.getSize() <= 0) || ossCallbackEntity.getFileType() == null || (ossCallbackEntity
                .getFileType
                () <= 0);
        // The status is set to 400 before throwing, so the client gets that status with an
        // exception instead of a BaseResultDto.
        if (ret) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            throw new RuntimeException("oss回调参数为空:" + ossCallbackEntity);
        }

        // 鉴权

        ret = ossService.verifyOSSCallback(request, ossCallbackEntity.toString());

        // A failed verification does not throw; it returns code 400 inside the result body.
        if (!ret) {
            return new BaseResultDto(400, "upload_filed");
        }

        // Example: for the path "img/a.png", lastIndexOf gives 3, so the name is "a.png". With no
        // slash it gives -1, and substring(0) keeps the whole path.
        int start = ossCallbackEntity.getFilePath().lastIndexOf('/');
        String name = ossCallbackEntity.getFilePath().substring(start + 1);
        OssCallbackDto ossCallbackDto = new OssCallbackDto();
        ossCallbackDto.setFileType(ossCallbackEntity.getFileType());
        ossCallbackDto.setHeight(ossCallbackEntity.getHeight());
        ossCallbackDto.setPath(ossCallbackEntity.getFilePath());
        ossCallbackDto.setWidth(ossCallbackEntity.getWidth());
        ossCallbackDto.setName(name);
        return new BaseResultDto(200, "upload_success", ossCallbackDto);
    }
}
