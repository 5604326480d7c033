/*
 * Implements ActivitiInstanceService over the engine's runtime, task, repository and management
 * services. Starting instances and completing tasks pass straight through to the engine. graphics
 * picks a diagram command from whichever id is given and runs it through the management service.
 * deploy converts a saved editor model's JSON into BPMN XML, deploys it and records the deployment
 * id back on the model. list builds a filtered, paged task query.
 */
package com.melnelor.dcc.activiti.service;

import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.dcc.activiti.ActivitiInstanceService;
import com.melnelor.dcc.activiti.cmd.ActivitiInstanceDiagramCmd;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.editor.language.json.converter.BpmnJsonConverter;
import org.activiti.engine.ManagementService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.impl.cmd.GetDeploymentProcessDiagramCmd;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.Model;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("activitiInstanceService")
public class ActivitiInstanceServiceImpl implements ActivitiInstanceService {

	@Autowired
	protected RepositoryService repositoryService;
	@Autowired
	protected RuntimeService runtimeService;
	@Autowired
	protected TaskService taskService;
	@Autowired
	protected ManagementService actManagementService;
	
	
    @Override
    public ProcessInstance start(String Id,String businessKey) { 
		 return	runtimeService.startProcessInstanceById(Id,businessKey);  
    }
    /**
     * Overload without a business key; the controller calls only the two-argument form.
     */
    public ProcessInstance start(String Id) { 
		 return	runtimeService.startProcessInstanceById(Id); 
   }
    @Override
    public void complete(String taskId){    
    	 taskService.complete(taskId);
    }
    
    
    @Override
    public InputStream graphics(String definitionId,String instanceId,String taskId) { 
    	InputStream is=null;
        // A raw Command is used, so the executed result has to be cast to InputStream below.
        Command command = null;
        // The checks run in order and each later one overwrites the command, so taskId beats
        // instanceId, which beats definitionId; given both definitionId and taskId, the task's
        // process-instance diagram is produced.
        if(definitionId!=null){
        	command=new GetDeploymentProcessDiagramCmd(definitionId);
        }
        if(instanceId!=null){
        	command=new ActivitiInstanceDiagramCmd(instanceId);
        } 
        if(taskId!=null){
        	// singleResult yields null when no task has this id, and the next line then throws
        	// NullPointerException.
        	Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
        	command=new ActivitiInstanceDiagramCmd(task.getProcessInstanceId());        	
        }
        // With all three ids null no command is run and null is returned.
        if(command!=null){
        	is = (InputStream) actManagementService.executeCommand(command);   
        }
        
   	 return	is; 
  }
    /**
     * 部署流程
     */
    @Override
    public Deployment deploy(String modelId) {
        // 获取模型
        Model modelData = repositoryService.getModel(modelId);
        ObjectNode modelNode = null;
        
        
        try {
        	// The editor source holds the model's saved JSON. An IOException is only printed,
        	// which leaves modelNode null for the converter.
        	modelNode = (ObjectNode) new ObjectMapper().readTree(repositoryService.getModelEditorSource(modelData.getId()));
		} catch (IOException e) {
			e.printStackTrace();
		}
        	
        
        byte[] bpmnBytes = null;
        
        BpmnModel model = new BpmnJsonConverter().convertToBpmnModel(modelNode);
        // The editor JSON becomes a BpmnModel, which is then serialized as BPMN 2.0 XML bytes.
        bpmnBytes = new BpmnXMLConverter().convertToXML(model);
        
        // The .bpmn20.xml suffix is what lets the engine's BPMN deployer recognise the resource as
        // a process definition.
        String processName = modelData.getName() + ".bpmn20.xml";
        Deployment deployment = null;
        try {
			deployment = repositoryService.createDeployment().name(modelData.getName()).addString(processName, new String(
			        bpmnBytes, "utf-8")).deploy();
			// Writing the deployment id back and saving the model links the model to its most
			// recent deployment.
			modelData.setDeploymentId(deployment.getId());
			repositoryService.saveModel(modelData);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
       return deployment;
    }
    
    
	@Override
	public List<Task> list(String groupName,String taskName,String userId,Integer pageIndex,Integer pageSize) {
 		
		// Absent paging values default to page 0 with 12 rows.
		if (pageIndex == null)
			pageIndex = 0;
		if (pageSize == null)
			pageSize = 12;
		//查询可拾取任务   
		TaskQuery taskQuery = taskService.createTaskQuery();
		// Each filter is added only when its value is non-empty; with none set, the query covers
		// all tasks.
		if(!StringUtil.isEmpty(groupName))taskQuery=taskQuery.taskCandidateGroup(groupName);
		if(!StringUtil.isEmpty(taskName))taskQuery=taskQuery.taskName(taskName);
		if(!StringUtil.isEmpty(userId))taskQuery=taskQuery.taskCandidateOrAssigned(userId);
 		// listPage takes a row offset rather than a page number; pageIndex 2 with pageSize 12
 		// starts at row 24 and returns up to 12 tasks.
 		return taskQuery.listPage(pageIndex * pageSize, pageSize); 	//分页查询
    
	}

}
