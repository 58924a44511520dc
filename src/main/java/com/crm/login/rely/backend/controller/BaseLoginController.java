package com.crm.login.rely.backend.controller;

import com.crm.rely.backend.core.constant.PrefixEnum;
import com.crm.rely.backend.core.constant.SourceEnum;
import com.crm.rely.backend.core.dto.base.BaseResultDto;
import com.crm.rely.backend.core.entity.login.InfoEntity;
import com.crm.rely.backend.core.exception.ControllerException;
import com.crm.rely.backend.service.RedisService;
import com.crm.rely.backend.util.AESUtil;
import com.crm.rely.backend.util.HttpServletRequestUtil;
import com.crm.rely.backend.util.UUIDUtil;
import com.google.common.base.Strings;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 基础登陆控制器
 */
public class BaseLoginController {

    /**
     * Shared with subclasses; holds every login key this class writes.
     */
    @Autowired
    protected RedisService redisService;


    /**
     * 登陆所有方法的总的封装，所有登陆类型在调用此方法，类型默认web
     * @param entity 实体类不是父类，子类
     * @return 返回token
     * @throws Exception 抛出异常最高等级的异常
     */
    protected <T extends InfoEntity> String login(T entity) throws Exception {
        // A null source becomes WEB in the two-argument overload.
        return login(entity,null);
    }

    /**
     * 登陆所有方法的总的封装，所有登陆类型在调用此方法
     * @param entity 实体类不是父类，子类
     * @param source 类型 为空时默认web
     * @return 返回token
     * @throws Exception 抛出异常最高等级的异常
     */
    protected <T extends InfoEntity> String login(T entity,SourceEnum source) throws Exception {
        // 保存登陆信息
        this.saveLoginInfo(entity);
        // 登陆生成token
        String token = UUIDUtil.getUUID();

        //保存登陆信息的key，为了判断单点登陆
        if(source == null){
            source = SourceEnum.WEB;
        }
        long time = 0;
        if(SourceEnum.WEB.equals(source)){
            time = 1800000L;
        }else{
            time = 604800000L;
        }
        // Token maps to the entity key (prefix code + id). Taken as milliseconds, 1800000 is 30
        // minutes and 604800000 is 7 days.
        redisService.saveObject(token,entity.getPrefix().getCode()+entity.getId(), time);
        // LoginInterceptor compares this stored token with the presented one to reject older
        // sessions when single sign-on is on.
        redisService.saveObject(entity.getPrefix().getCode()+entity.getId()+"!@#"+source.getCode(),token,time);

        //加密token
        return AESUtil.encrypt(token+"!@#"+source.getCode());
    }

    /**
     * 保存登陆信息
     * @param entity 实体不是父类，是具体的实体
     * @throws Exception 抛出异常最高等级的异常
     */
    protected <T extends InfoEntity> void saveLoginInfo(T entity) throws Exception {
        // Runs before any token is generated, so an invalid entity throws without writing token
        // keys.
        this.verification(entity);
        // The entity record is saved with no expiry; only the token keys expire.
        redisService.save(entity.getPrefix().getCode()+entity.getId(),entity);
    }

    /**
     * 获取登陆信息
     * @param request servlet
     * @return 父类实体
     */
    protected InfoEntity loginInfo(HttpServletRequest request) throws Exception {
        return HttpServletRequestUtil.getLoginInfo(request,this.redisService);
    }

    /**
     * 获取登陆信息
     * @param request servlet
     * @param tClass Entity.class
     * @return 具体的Entity
     */
    protected <T extends InfoEntity> T loginInfo(HttpServletRequest request,Class<T> tClass) throws Exception  {
        return (T) HttpServletRequestUtil.getLoginInfo(tClass,request,this.redisService);
    }

    /**
     * 获取登陆用户信息
     * @param prefixEnum 类型
     * @param id id
     * @param tClass Entity.class
     */
    protected <T extends InfoEntity> T loginInfo(PrefixEnum prefixEnum,Long id,Class<T> tClass) throws Exception {
        return redisService.getEntity(prefixEnum.getCode()+id,tClass);
    }

    /**
     * 注销登陆
     * @param prefixEnum 类型
     * @param id id
     */
    protected void logout(PrefixEnum prefixEnum,Long id) throws Exception {
        // Removes only the entity record. Later requests with its tokens find no entity and get
        // unLogin.
        redisService.remove(prefixEnum.getCode() + id);
    }

    /**
     * 注销登陆
     * @param httpServletRequest servlet
     * @return 注销成功结果
     */
    protected BaseResultDto logout(HttpServletRequest httpServletRequest) throws Exception {
        String accessToken = httpServletRequest.getHeader("Access-Token");
        if(!Strings.isNullOrEmpty(accessToken)){
            // The plain token before "!@#" is the key that login wrote
            redisService.remove(Strings.nullToEmpty(AESUtil.decrypt(accessToken)).split("!@#")[0]);
        }
        return BaseResultDto.success("logout_success");
    }

    /**
     * 验证
     * @param entity 验证此entity中的参数
     * @throws Exception
     */
    private <T extends InfoEntity> void verification(T entity) throws Exception{
        // Null entity, or missing prefix, id or valid, is rejected with "system_error".
        if(entity == null){
            throw new ControllerException("system_error");
        }
        if(entity.getPrefix() == null || entity.getPrefix().equals("")){
            throw new ControllerException("system_error");
        }
        if(entity.getId() == null){
            throw new ControllerException("system_error");
        }
        if(entity.getValid() == null){
            throw new ControllerException("system_error");
        }
    }
}
