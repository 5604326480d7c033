/*
 * Engine command that renders a running process instance as a PNG, with its current activities
 * highlighted. It must run through the engine's command executor, because it reads the active
 * activity ids, the execution and the BPMN model through the given CommandContext.
 */
package com.melnelor.dcc.activiti.cmd;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.activiti.engine.impl.cmd.FindActiveActivityIdsCmd;
import org.activiti.engine.impl.cmd.GetBpmnModelCmd;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;

/**
 * 流程实例的图片，高亮当前活动节点
 */
public class ActivitiInstanceDiagramCmd implements Command<InputStream> {

	protected String processInstanceId;

	public ActivitiInstanceDiagramCmd(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public InputStream execute(CommandContext commandContext) {
		ProcessEngineConfigurationImpl configuration = commandContext.getProcessEngineConfiguration();
		List<String> activeActivityIds = new FindActiveActivityIdsCmd(processInstanceId).execute(commandContext);
		// A process instance id is also the id of its root execution, which carries the definition
		// id needed to load the BPMN model.
		String processDefinitionId = commandContext.getExecutionEntityManager().findExecutionById(processInstanceId).getProcessDefinitionId();
		BpmnModel bpmnModel = new GetBpmnModelCmd(processDefinitionId).execute(commandContext);
		// The empty list means no sequence flows are highlighted. The scale factor is 1.0, and the
		// fonts and class loader come from the engine configuration.
		return configuration.getProcessDiagramGenerator().generateDiagram(bpmnModel, "png",
				activeActivityIds, Collections.<String>emptyList(),
				configuration.getActivityFontName(), configuration.getLabelFontName(), configuration.getAnnotationFontName(),
				configuration.getClassLoader(), 1.0);
	}

}
