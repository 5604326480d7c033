/*
 * Answers diagram layouts and highlights by reusing the Activiti REST diagram resources as plain
 * objects. Layouts come from the inherited getDiagramNode, and highlights come from a privately
 * held highlights resource whose dependencies Spring injects after construction.
 */
package com.melnelor.dcc.activiti.service;

import com.melnelor.dcc.activiti.ActivitiDefinitionService;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.activiti.rest.diagram.services.BaseProcessDefinitionDiagramLayoutResource;
import org.activiti.rest.diagram.services.ProcessInstanceHighlightsResource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Component;

@Component("activitiDefinitionService")
public class ActivitiDefinitionServiceImpl extends BaseProcessDefinitionDiagramLayoutResource implements ActivitiDefinitionService {

	/** 不注册为 bean：它是 @RestController，会在 /dcc/activiti 之外加出自己的接口 */
	protected ProcessInstanceHighlightsResource highlightsResource = new ProcessInstanceHighlightsResource();

	/**
	 * Spring calls this after creating the bean and fills the highlights resource's injected
	 * fields here. Without this step, getHighlighted would run on a resource that has no engine
	 * services.
	 */
	@Autowired
	public void setBeanFactory(AutowireCapableBeanFactory beanFactory) {
		beanFactory.autowireBean(highlightsResource);
	}

	@Override
	public ObjectNode getDiagramByProcessDefinitionId(String processDefinitionId) {
		// getDiagramNode takes the instance id first and the definition id second; each caller
		// passes exactly one of them and null for the other.
		return getDiagramNode(null, processDefinitionId);
	}

	@Override
	public ObjectNode getDiagramByProcessInstanceId(String processInstanceId) {
		return getDiagramNode(processInstanceId, null);
	}

	@Override
	public ObjectNode getHighlighted(String processInstanceId) {
		return highlightsResource.getHighlighted(processInstanceId);
	}

}
