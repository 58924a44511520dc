/*
 * Boots a Spring Boot service that scans every package under com.crm, imports
 * InterceptorConfiguration, and serves a nested REST controller in which each route passes its
 * input straight to an inherited BaseLoginController method. Login routes take an InfoEntity JSON
 * body, and info and logout routes work either from the incoming request or from a prefix and id
 * given in the path. A ControllerException thrown by any of this controller's routes is answered
 * with a BaseResultDto error.
 */
package com.crm.login.rely.backend.example;

import com.crm.login.rely.backend.configuration.InterceptorConfiguration;
import com.crm.login.rely.backend.controller.BaseLoginController;
import com.crm.rely.backend.core.constant.PrefixEnum;
import com.crm.rely.backend.core.constant.SourceEnum;
import com.crm.rely.backend.core.dto.base.BaseResultDto;
import com.crm.rely.backend.core.entity.custom.BaseCustomInfoEntity;
import com.crm.rely.backend.core.entity.login.InfoEntity;
import com.crm.rely.backend.core.entity.user.BaseUserInfoEntity;
import com.crm.rely.backend.core.exception.ControllerException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example service that starts the module and gives each BaseLoginController call a route.
 */
@SpringBootApplication(scanBasePackages = "com.crm")
@Import(InterceptorConfiguration.class)
public class ExampleApplication {

    /**
     * Starts the example service.
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The service's login controller.
     */
    @RestController
    public static class ExampleLoginController extends BaseLoginController {

        @PostMapping("/login")
        public String loginWeb(@RequestBody InfoEntity entity) throws Exception {
            return login(entity);
        }

        /**
         * {source} must match a SourceEnum constant by name, because Spring converts the path text
         * to the enum. An unknown name fails that conversion, so login is never called.
         */
        @PostMapping("/login/{source}")
        public String loginFrom(@RequestBody InfoEntity entity, @PathVariable SourceEnum source) throws Exception {
            return login(entity, source);
        }

        @GetMapping("/info")
        public InfoEntity info(HttpServletRequest request) throws Exception {
            return loginInfo(request);
        }

        /**
         * This is the same request-based lookup as /info, but it passes BaseUserInfoEntity.class
         * as the type the result is wanted in.
         */
        @GetMapping("/info/user")
        public BaseUserInfoEntity userInfo(HttpServletRequest request) throws Exception {
            return loginInfo(request, BaseUserInfoEntity.class);
        }

        /**
         * The account is chosen by the PrefixEnum and numeric id in the path, not by the caller's
         * request. A non-numeric id fails Long conversion before the method runs.
         */
        @GetMapping("/info/{prefix}/{id}")
        public InfoEntity infoOf(@PathVariable PrefixEnum prefix, @PathVariable Long id) throws Exception {
            return loginInfo(prefix, id, InfoEntity.class);
        }

        @PostMapping("/logout")
        public BaseResultDto logoutToken(HttpServletRequest request) throws Exception {
            return logout(request);
        }

        /**
         * The return type is void, so a successful call gives an empty body, unlike /logout, which
         * returns the BaseResultDto.
         */
        @PostMapping("/logout/{prefix}/{id}")
        public void logoutAccount(@PathVariable PrefixEnum prefix, @PathVariable Long id) throws Exception {
            logout(prefix, id);
        }

        /**
         * The parameter has no annotation, so the entity comes from whichever argument resolver in
         * the context handles that type. Without one, Spring binds request parameters onto a new
         * instance.
         */
        @GetMapping("/user")
        public BaseUserInfoEntity user(BaseUserInfoEntity user) {
            return user;
        }

        @GetMapping("/custom")
        public BaseCustomInfoEntity custom(BaseCustomInfoEntity custom) {
            return custom;
        }

        /**
         * Answers a refused login with its message.
         */
        @ExceptionHandler(ControllerException.class)
        public BaseResultDto refused(ControllerException e) {
            // This handler sits in the controller itself, so it covers only this controller's
            // routes. Exceptions of any other type fall through to Spring's default error
            // handling.
            return BaseResultDto.error(e.getMessage());
        }
    }
}
