/*
 * Registers a customer-info argument resolver with Spring MVC so controller methods can receive
 * that value as a parameter. The resolver is built from the injected Redis service and controller
 * aspect.
 */
package com.crm.login.rely.backend.configuration;

import com.crm.login.rely.backend.interceptor.CustomerInfoArgumentResolver;
import com.crm.rely.backend.aspect.ControllerAop;
import com.crm.rely.backend.service.RedisService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.ServletWebArgumentResolverAdapter;

public class GlobalResolversConfiguration extends WebMvcConfigurerAdapter {

    @Autowired
    private RedisService redisService;

    @Autowired
    private ControllerAop controllerAop;

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
        // The resolver is wrapped in ServletWebArgumentResolverAdapter because that adapter
        // accepts Spring's older WebArgumentResolver contract and exposes it as a
        // HandlerMethodArgumentResolver.
        argumentResolvers.add(new ServletWebArgumentResolverAdapter(new CustomerInfoArgumentResolver(redisService, controllerAop)));
        super.addArgumentResolvers(argumentResolvers);
    }

}
