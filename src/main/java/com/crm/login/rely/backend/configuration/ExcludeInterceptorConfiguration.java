/*
 * Collects a fixed set of paths plus any non-empty patterns from LoginConfigureProperty and
 * registers LoginExcludeInterceptor on exactly those paths in Spring MVC. It also exposes a
 * LoginInterceptor bean for injection elsewhere.
 */
package com.crm.login.rely.backend.configuration;

import com.crm.login.rely.backend.interceptor.LoginExcludeInterceptor;
import com.crm.login.rely.backend.interceptor.LoginInterceptor;
import com.crm.login.rely.backend.property.LoginConfigureProperty;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * Places this configurer at position 2 among ordered web configurers, which affects where its
 * interceptor sits in the chain.
 */
@Order(2)
public class ExcludeInterceptorConfiguration extends WebMvcConfigurerAdapter {
    @Autowired
    LoginConfigureProperty loginConfigureProperty;
    /**
     * Built-in paths that always come first in the list, ahead of configured ones.
     */
    private static  String[]excludePath={ "/error","/file/callback","/test/test","/country/getCodeByIp","/"};

    @Bean
    LoginInterceptor loginInterceptor(){
        return new LoginInterceptor();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        List<String> stringList=new ArrayList<>();
        for (String s:excludePath){
            stringList.add(s);
        }
        // Null or empty configured patterns are skipped; duplicates of built-in paths are kept as
        // given.
        for (String s:loginConfigureProperty.getExcludePathPatterns()){
            if (!Strings.isNullOrEmpty(s)) {
                stringList.add(s);
            }
        }
        String[]excludeList=new String[stringList.size()];
        stringList.toArray(excludeList);
        // The combined list is used as path patterns, so LoginExcludeInterceptor runs only on
        // these paths.
        registry.addInterceptor(new LoginExcludeInterceptor()).addPathPatterns(excludeList);
        super.addInterceptors(registry);
    }
}
