/*
 * Supplies controller method parameters whose type is InfoEntity or a subtype by loading the login
 * info for the current servlet request through HttpServletRequestUtil and the Redis service. Every
 * other parameter is left unresolved.
 */
package com.crm.login.rely.backend.interceptor;

import com.crm.rely.backend.aspect.ControllerAop;
import com.crm.rely.backend.core.entity.login.InfoEntity;
import com.crm.rely.backend.service.RedisService;
import com.crm.rely.backend.util.HttpServletRequestUtil;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebArgumentResolver;
import org.springframework.web.context.request.NativeWebRequest;

/**
 * 参数自动读取验证处理器
 */
public class CustomerInfoArgumentResolver implements WebArgumentResolver {
    @Autowired
    private RedisService redisService;
    @Autowired
    private ControllerAop controllerAop;

    public CustomerInfoArgumentResolver(RedisService redisService,ControllerAop controllerAop) {
        this.redisService = redisService;
        this.controllerAop = controllerAop;
    }

    @Override
    public Object resolveArgument(MethodParameter methodParameter, NativeWebRequest nativeWebRequest) throws Exception {
        // Only InfoEntity types are handled here. Returning UNRESOLVED lets Spring try its other
        // resolvers for anything else, such as a String or a plain DTO parameter.
        if (methodParameter.getParameterType() != null && InfoEntity.class.isAssignableFrom(methodParameter.getParameterType())) {
            HttpServletRequest httpServletRequest = nativeWebRequest.getNativeRequest(HttpServletRequest.class);
            return HttpServletRequestUtil.getLoginInfo(methodParameter.getParameterType(),httpServletRequest,redisService,true);
        }
        return UNRESOLVED;
    }
}
