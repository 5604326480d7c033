package com.melnelor.dcc.activiti.util;

import org.activiti.engine.impl.persistence.entity.UserEntityManager;
import org.springframework.stereotype.Component;

/**
 * 流程引擎的用户身份会话，由 CustomUserEntityManagerFactory 交给引擎
 */
@Component
public class CustomUserEntityManager extends UserEntityManager {

}
