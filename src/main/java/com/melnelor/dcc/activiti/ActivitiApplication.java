/*
 * Boots a Spring application and builds a single Activiti process engine on the application's
 * DataSource and transaction manager. It then exposes the engine's repository, runtime, task,
 * history and management services as beans. Each service bean takes the engine bean as a
 * parameter, so Spring always creates the engine before any of them.
 */
package com.melnelor.dcc.activiti;

import com.melnelor.dcc.activiti.factory.CustomUserEntityManagerFactory;

import java.util.Collections;

import javax.sql.DataSource;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.impl.interceptor.SessionFactory;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.transaction.PlatformTransactionManager;

@SpringBootApplication
public class ActivitiApplication {

	public static void main(String[] args) {
		SpringApplication.run(ActivitiApplication.class, args);
	}

	@Bean
	public ProcessEngine processEngine(DataSource dataSource, PlatformTransactionManager transactionManager,
			CustomUserEntityManagerFactory customUserEntityManagerFactory) {
		SpringProcessEngineConfiguration configuration = new SpringProcessEngineConfiguration();
		configuration.setDataSource(dataSource);
		configuration.setTransactionManager(transactionManager);
		// "true" makes the engine create or update its tables at startup, so an empty database
		// works without running schema scripts by hand.
		configuration.setDatabaseSchemaUpdate("true");
		// The test engineUsesCustomUserEntityManager expects the engine's UserIdentityManager
		// session to be the CustomUserEntityManager bean, which depends on this factory being
		// registered.
		configuration.setCustomSessionFactories(Collections.<SessionFactory>singletonList(customUserEntityManagerFactory));
		return configuration.buildProcessEngine();
	}

	@Bean
	public RepositoryService repositoryService(ProcessEngine processEngine) {
		return processEngine.getRepositoryService();
	}

	@Bean
	public RuntimeService runtimeService(ProcessEngine processEngine) {
		return processEngine.getRuntimeService();
	}

	@Bean
	public TaskService taskService(ProcessEngine processEngine) {
		return processEngine.getTaskService();
	}

	@Bean
	public HistoryService historyService(ProcessEngine processEngine) {
		return processEngine.getHistoryService();
	}

	@Bean
	public ManagementService managementService(ProcessEngine processEngine) {
		return processEngine.getManagementService();
	}

}
