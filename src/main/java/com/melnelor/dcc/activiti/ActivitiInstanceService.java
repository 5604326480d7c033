/*
 * Contract for running processes: starting an instance with a business key, completing tasks,
 * rendering a diagram image, deploying a model, and listing tasks with optional filters and
 * paging.
 */
package com.melnelor.dcc.activiti;

import java.io.InputStream;
import java.util.List;

import org.activiti.engine.repository.Deployment;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;

public interface ActivitiInstanceService {

	ProcessInstance start(String Id, String businessKey);

	void complete(String taskId);

	InputStream graphics(String definitionId, String instanceId, String taskId);

	Deployment deploy(String modelId);

	List<Task> list(String groupName, String taskName, String userId, Integer pageIndex, Integer pageSize);

}
