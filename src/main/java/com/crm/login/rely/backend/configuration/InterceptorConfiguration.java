/*
 * Spring MVC configuration that puts a login check in front of web requests, sets cross-origin
 * rules for all paths, and adds a resolver that fills customer-info controller arguments. The
 * interceptor and the resolver are both built with the same Redis service and controller aspect.
 * The interceptor skips a fixed path list plus the patterns read from the login properties.
 */
package com.crm.login.rely.backend.configuration;

import com.crm.login.rely.backend.interceptor.CustomerInfoArgumentResolver;
import com.crm.login.rely.backend.interceptor.LoginInterceptor;
import com.crm.login.rely.backend.property.LoginConfigureProperty;
import com.crm.rely.backend.aspect.ControllerAop;
import com.crm.rely.backend.service.RedisService;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.ServletWebArgumentResolverAdapter;

@Order(2)
public class InterceptorConfiguration extends WebMvcConfigurerAdapter {
    @Autowired
    LoginConfigureProperty loginConfigureProperty;
    @Autowired
    private RedisService redisService;

    /**
     * Defaults to false when the property is absent; the value is handed to the interceptor built
     * in addInterceptors.
     */
    @Value("${login.single-sign-on:false}")
    private boolean singleSignOn;

    @Autowired
    private ControllerAop controllerAop;

    /**
     * These exclusions always apply; the patterns from the login properties are added after them.
     */
    private static String[] excludePath = {"/error", "/file/callback", "/test/**", "/country/getCodeByIp", "/"};

    @Bean
    LoginInterceptor loginInterceptor() {
        return new LoginInterceptor();
    }

    //配置拦截器
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        List< String > stringList = new ArrayList <>( );
        for (String value : excludePath) {
            stringList.add(value);
        }
        //从配置文件读取不需要拦截的目录
        for (String value : loginConfigureProperty.getExcludePathPatterns( )) {
            // Null or empty configured patterns are skipped, so blank entries never become
            // exclusion patterns.
            if (!Strings.isNullOrEmpty(value)) {
                stringList.add(value);
            }
        }
        // For example, the 5 fixed paths plus 2 non-blank configured patterns give a 7-element
        // array.
        String[] excludeList = new String[ stringList.size( ) ];
        stringList.toArray(excludeList);

        // The interceptor gets the Redis service, the single-sign-on flag and the controller
        // aspect; any request matching an entry in excludeList bypasses it.
        registry.addInterceptor(new LoginInterceptor(redisService, singleSignOn, controllerAop)).addPathPatterns
                ("/*/**")
                .excludePathPatterns(
                        excludeList);
        super.addInterceptors(registry);
    }

    //配置跨域
    @Override
    public void addCorsMappings(CorsRegistry registry) {
        // Allows any origin with credentials for POST and GET only, and lets browsers cache
        // preflight answers for 3600 seconds.
        registry.addMapping("/**")
                .allowedOrigins("*")
                .allowCredentials(true)
                .allowedMethods("POST", "GET")
                .maxAge(3600);
        super.addCorsMappings(registry);
    }

    //配置参数解析器
    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
        // The adapter wraps CustomerInfoArgumentResolver so it can sit in the
        // HandlerMethodArgumentResolver list.
        argumentResolvers.add(new ServletWebArgumentResolverAdapter(new CustomerInfoArgumentResolver(redisService,
                controllerAop)));
        super.addArgumentResolvers(argumentResolvers);
    }
}
