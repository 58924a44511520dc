package com.crm.rely.backend.aspect;

import org.springframework.stereotype.Component;

/**
 * 控制器切面，拦截器与参数解析器持有它
 */
@Component
public class ControllerAop {
}
