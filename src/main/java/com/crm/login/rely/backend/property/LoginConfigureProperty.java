package com.crm.login.rely.backend.property;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Data
public class LoginConfigureProperty {

    /**
     * 不拦截的请求路径，默认/**某些接口是不需要登陆可以访问的
     */
    @Value("${login.excludePathPatterns:/**}")
    private String[] excludePathPatterns;

}
