/*
 * Plugs a custom user identity manager into the Activiti engine: registered as a SessionFactory
 * for UserIdentityManager, it hands the engine the injected CustomUserEntityManager whenever a
 * session of that type is opened.
 */
package com.melnelor.dcc.activiti.factory;

import com.melnelor.dcc.activiti.util.CustomUserEntityManager;

import org.activiti.engine.impl.interceptor.Session;
import org.activiti.engine.impl.interceptor.SessionFactory;
import org.activiti.engine.impl.persistence.entity.UserIdentityManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomUserEntityManagerFactory implements SessionFactory {

	private CustomUserEntityManager customUserEntityManager;
	public Class<?> getSessionType() {
		// The engine matches factories to session requests by this type, so UserIdentityManager
		// lookups land here.
		return UserIdentityManager.class;
	}

	public Session openSession() {
		// Returns the one injected instance every time instead of creating a new session.
		return customUserEntityManager;
	}

	@Autowired
	public void setCustomUserEntityManager(CustomUserEntityManager customUserEntityManager) {
		this.customUserEntityManager = customUserEntityManager;
	}

}
