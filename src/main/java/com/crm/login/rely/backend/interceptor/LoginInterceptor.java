/*
 * Checks the Access-Token header before a controller runs. The header is AES-decrypted into a
 * plain token and a source code joined by "!@#". The plain token is looked up in Redis to get the
 * user key, and the user key plus the source must map back to a token. On success both entries are
 * renewed and the stored InfoEntity is loaded. Custom users that are not valid are turned away,
 * and validPermit compares the handler's parameter types with the user's prefix. Every failure
 * writes a result to the response and returns false.
 */
package com.crm.login.rely.backend.interceptor;

import com.crm.rely.backend.aspect.ControllerAop;
import com.crm.rely.backend.core.constant.PrefixEnum;
import com.crm.rely.backend.core.constant.SourceEnum;
import com.crm.rely.backend.core.dto.base.BaseResultDto;
import com.crm.rely.backend.core.entity.custom.BaseCustomInfoEntity;
import com.crm.rely.backend.core.entity.login.InfoEntity;
import com.crm.rely.backend.core.entity.user.BaseUserInfoEntity;
import com.crm.rely.backend.service.RedisService;
import com.crm.rely.backend.util.AESUtil;
import com.crm.rely.backend.util.InteceptorResultUtil;
import com.google.common.base.Strings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 登陆拦截器
 */

public class LoginInterceptor implements HandlerInterceptor {

    @Autowired
    private RedisService redisService;
    @Autowired
    private ControllerAop controllerAop;
    /**
     * Defaults to false when the property is absent. When true, a request passes only if its token
     * equals the one stored under the user key and source. Otherwise any token passes while that
     * entry still exists.
     */
    @Value("${login.single-sign-on:false}")
    private boolean singleSignOn;

    public LoginInterceptor(){}
    public LoginInterceptor(RedisService redisService){
        this.redisService = redisService;
        this.singleSignOn = false;
    }
    public LoginInterceptor(RedisService redisService,boolean singleSignOn,ControllerAop controllerAop){
        this.redisService = redisService;
        this.singleSignOn = singleSignOn;
        this.controllerAop = controllerAop;
    }

    @Override
    public boolean preHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object handler) throws Exception{

        // Preflight OPTIONS requests pass without any token check or Redis access.
        if(httpServletRequest.getMethod().equals(RequestMethod.OPTIONS.name())){
            return true;
        }
        boolean isLogin = true;

        InfoEntity loginInfo = null;
        String accessToken = httpServletRequest.getHeader("Access-Token");
        String token = null;
        if(Strings.isNullOrEmpty(accessToken)){
            isLogin = false;
        }else{
            // 解密token
            String decryptString = AESUtil.decrypt(accessToken);
            if(Strings.isNullOrEmpty(decryptString)){
                isLogin = false;
            }else{
                // 判断是否存在
                String[] sp = decryptString.split("!@#");
                // A decrypted value without the "!@#" separator, for example "abc", splits into
                // one element and is treated as not logged in.
                if(sp == null||sp.length<2){
                    isLogin = false;
                }else{
                    // 获取明文、来源
                    token = sp[0];
                    String source = sp[1];
                    String value = (String)redisService.getObject(token);
                    if(Strings.isNullOrEmpty(value)){
                        isLogin = false;
                    }else{
                        String tokenValidation = redisService.getString(value + "!@#" + source);
                        //单点登陆判断
                        boolean isRejected =Strings.isNullOrEmpty(tokenValidation)||(this.singleSignOn&&!tokenValidation.equals(token));
                        if(isRejected){
                            isLogin = false;
                            redisService.remove(token);
                        }else{
                            loginInfo = redisService.getEntity(value,InfoEntity.class);
                            //续期
                            long time = 0;
                            // Renewal resets both keys to the same lifetimes login uses: 1800000
                            // for the web source and 604800000 for any other source. This slides
                            // the expiry forward on every accepted request.
                            if(SourceEnum.WEB.getCode().equals(source)){
                                time = 1800000L;
                            }else {
                                time = 604800000L;
                            }
                            redisService.saveObject(token, value, time);
                            redisService.saveObject(value + "!@#" + source, token,time);
                        }
                    }
                }
            }
        }

        // loginInfo can still be null here if the entity key is missing while both token keys
        // exist; that case falls through to the not-logged-in result.
        if(loginInfo!=null&&isLogin) {
            //登陆拦截
            if(PrefixEnum.PREFIX_CUSTOM.equals(loginInfo.getPrefix())){
                // A custom user whose valid flag is not 1 gets the restricted-login result and
                // loses this token. Since the response is already written, the permission check
                // below is skipped.
                if(!loginInfo.getValid().equals(1)){
                    InteceptorResultUtil.returnResult(httpServletResponse,BaseResultDto.restrictedLogin());
                    if(!Strings.isNullOrEmpty(token)) {
                        redisService.remove(token);
                    }
                    isLogin = false;
                }
            }
            //参数权限拦截
            if(isLogin && !this.validPermit(httpServletResponse,loginInfo,handler)){
                isLogin = false;
            }
            return isLogin;
        }
        isLogin = false;
        //未登录，请重新登陆
        InteceptorResultUtil.returnResult(httpServletResponse,BaseResultDto.unLogin());
        return isLogin;
    }

    @Override
    public void postHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, Exception e) throws Exception {

    }

    /**
     * 验证参数权限
     * @param httpServletResponse ser
     * @param infoEntity 权限验证信息
     * @param handler Control Handler
     */
    private boolean validPermit(HttpServletResponse httpServletResponse, InfoEntity infoEntity, Object handler) throws Exception {
        // Each declared parameter type that extends InfoEntity decides which kind of user may call
        // this handler method.
        Class<?>[] classes = ((HandlerMethod)handler).getMethod().getParameterTypes();
        for(Class<?> aClass:classes){
            if(InfoEntity.class.isAssignableFrom(aClass)) {
                // A parameter of a BaseCustomInfoEntity subtype admits only custom-prefix users,
                // and one of a BaseUserInfoEntity subtype rejects them. A plain InfoEntity
                // parameter admits both.
                if (BaseCustomInfoEntity.class.isAssignableFrom(aClass) && !PrefixEnum.PREFIX_CUSTOM.equals(infoEntity.getPrefix())) {
                    //并不是自定义用户
                    InteceptorResultUtil.returnResult(httpServletResponse, BaseResultDto.error("not_permit"));
                    return false;
                }

                if (BaseUserInfoEntity.class.isAssignableFrom(aClass) && PrefixEnum.PREFIX_CUSTOM.equals(infoEntity.getPrefix())) {
                    //自定义用户不能访问用户接口
                    InteceptorResultUtil.returnResult(httpServletResponse, BaseResultDto.error("not_permit"));
                    return false;
                }
            }
        }
        return true;
    }

}
