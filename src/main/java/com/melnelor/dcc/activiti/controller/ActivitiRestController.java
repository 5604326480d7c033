/*
 * Exposes HTTP endpoints under /dcc/activiti for a web process editor and its clients. Through
 * them a client can load, save, delete and deploy models, start process instances, complete and
 * page through tasks, and fetch diagram layouts and images. Each handler hands the work to one of
 * the three injected services. It then either returns a string built by the inherited success
 * helper, returns a Jackson node for Spring to serialize, or writes straight to the servlet
 * response. The deploy handler and the GET task-completion handler catch every exception and
 * report it as text instead of letting it propagate.
 */
package com.melnelor.dcc.activiti.controller;

import com.melnelor.bdf.base.controller.LoggedinController;
import com.melnelor.dcc.activiti.ActivitiDefinitionService;
import com.melnelor.dcc.activiti.ActivitiInstanceService;
import com.melnelor.dcc.activiti.ActivitiModelService;
import com.melnelor.dcc.activiti.vo.ActivitiModelDTO;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.runtime.ProcessInstance;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Registered under the bean name activitiRest; the success, write, writeOk and writeError helpers
 * used below come from the LoggedinController superclass.
 */
@RestController("activitiRest")
@RequestMapping("/dcc/activiti")
public class ActivitiRestController extends LoggedinController {

	@Autowired
	protected ActivitiModelService activitiModelService;
	@Autowired
	protected  ActivitiDefinitionService activitiDefinitionService;
	@Autowired
	protected ActivitiInstanceService activitiInstanceService;

	@RequestMapping(value = "/model/{id}/json", method = RequestMethod.GET)
	public ObjectNode get(@PathVariable String id) {
		// The cast throws ClassCastException if the service's result is not an ObjectNode at
		// runtime.
		return (ObjectNode) activitiModelService.getEditorJson(id);
	}
	/**
	 * 根据模型id获取模型内容
	 * @param id
	 * @param response
	 */
	@RequestMapping(value = "/model/getModelById/{id}", method = RequestMethod.GET)
	public void getById(@PathVariable String id, HttpServletResponse response) {
		try {
			// Sends the same editor JSON as get, but as raw text from toString() rather than
			// through Spring's serialization; an IOException from write is only printed, so this
			// method itself signals no error status.
			write(response,activitiModelService.getEditorJson(id).toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@RequestMapping(value = "/model/list", method = RequestMethod.GET)
	public String list() {
		return success(activitiModelService.list());
	}
	@RequestMapping(value = "/model/modelAndProcessList", method = RequestMethod.GET)
	public String listTree() {
		return success(activitiModelService.listModelProcessTree());
	}
	@RequestMapping(value = "/model/save", method = RequestMethod.POST)
	public String save(@RequestBody ActivitiModelDTO dto) {
		// The DTO returned by the service, not the request body, is what goes back, so any values
		// the service sets on it reach the client.
		dto = activitiModelService.save(dto);
		return success(dto);
	}
	
	@RequestMapping(value = "/model/{id}/save", method = RequestMethod.POST)
	public void saveModel(@PathVariable String id, @RequestBody MultiValueMap<String, String> values) {
		activitiModelService.saveModel(id, values);
	}
	@RequestMapping(value = "/model/delete", method = RequestMethod.POST)
	public String delete(@RequestParam(value = "id") String id) {
		activitiModelService.deleteModel(id);
		return success();
	}
	@RequestMapping(value = "/model/deploy", method = RequestMethod.GET)
	public void deploy(@RequestParam("modelId") String modelId, HttpServletResponse resp) {
		try {
			// Any exception thrown while deploying or while reading the deployment id is turned
			// into a writeError text that ends with the exception's toString().
			Deployment deployment = activitiInstanceService.deploy(modelId);
			writeOk(resp, "部署成功，部署ID=" + deployment.getId());
		} catch (Exception e) {
			writeError(resp, "部署失败，" + e);
		}
	}

	@RequestMapping(value = "/model/deployedlist", method = RequestMethod.GET)
	public String deployedList() {
		// Returns the same data as the /process/list endpoint below, under a second path.
		return success(activitiModelService.listProcessDefinition());
	}
	
	
	@RequestMapping(value = "/process/list", method = RequestMethod.GET)
	public String listProcessDefinition() {
		return success(activitiModelService.listProcessDefinition());
	}
	
	@RequestMapping(value = "/process/start", method = RequestMethod.GET)
	public String start(@RequestParam("id") String id, @RequestParam("businessKey") String businessKey) {
		// The id is a process definition id. Both parameters are required, so Spring rejects the
		// request if either is missing.
		ProcessInstance processInstance = activitiInstanceService.start(id, businessKey);
		
		// Copies selected fields of the engine's ProcessInstance into a net.sf.json object, adding
		// status "success", instead of returning the engine object itself.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("name", processInstance.getName());
		jsonObject.put("businessKey", processInstance.getBusinessKey());
		jsonObject.put("deploymentId", processInstance.getDeploymentId());
		jsonObject.put("description", processInstance.getDescription());
		jsonObject.put("processDefinitionId", processInstance.getProcessDefinitionId());
		jsonObject.put("processDefinitionKey", processInstance.getProcessDefinitionKey());
		jsonObject.put("processDefinitionVersion", processInstance.getProcessDefinitionVersion());
		jsonObject.put("processDefinitionName", processInstance.getProcessDefinitionName());
		jsonObject.put("processInstanceId", processInstance.getProcessInstanceId());
		jsonObject.put("processVariables", processInstance.getProcessVariables());
		jsonObject.put("tenantId", processInstance.getTenantId());
		jsonObject.put("activityId", processInstance.getActivityId());
		jsonObject.put("parentId", processInstance.getParentId());
		jsonObject.put("superExecutionId", processInstance.getSuperExecutionId());
		jsonObject.put("status", "success");
		return success(jsonObject);
	}

	@RequestMapping(value = "/process/historyList", method = RequestMethod.GET)
	public String listActInstance(@RequestParam("id") String id) {
		return success(activitiModelService.listActInstance(id));
	}
	@RequestMapping(value = "/task/complete", method = RequestMethod.GET)
	public void finishTask(@RequestParam("taskId") String taskId, HttpServletResponse resp) {
		try {
			// This GET variant reports failure as text. The POST handler on the same path further
			// down lets exceptions propagate.
			activitiInstanceService.complete(taskId);
			writeOk(resp, "发送成功");
		} catch (Exception e) {
			writeError(resp, "发送失败，" + e);
		}
	}
	/**
	 * The relative path is joined onto the class mapping, giving the same URL as the GET handler
	 * above; the two are told apart only by HTTP method. taskId is bound from the request
	 * parameter of that name and is null if it is absent.
	 */
	@RequestMapping(value = "task/complete", method = RequestMethod.POST)
	public String complete(String taskId) {
		activitiInstanceService.complete(taskId);
		return success(taskId);
	}
	@RequestMapping(value = "task/list", method = RequestMethod.POST)
	public String taskList(String groupName,String taskName,String userId,Integer pageIndex, Integer pageSize) {
		// Every filter and paging argument is optional. When pageIndex or pageSize is null, the
		// service uses page 0 and size 12.
		return success(activitiInstanceService.list(groupName,taskName,userId,pageIndex, pageSize));
	}
	
	
	/**
	 * 显示编辑器左侧默认出现的定义流程节点，如用户节点、组节点等
	 * @return
	 */
	@RequestMapping(value = "/editor/stencilset", method = RequestMethod.GET, produces = "application/json;charset=utf-8")
	public String getStencilset() {
		// stencilset.json is read from the classpath root as UTF-8, and any exception while
		// reading it is rethrown as an ActivitiException.
		InputStream stencilsetStream = this.getClass().getClassLoader().getResourceAsStream("stencilset.json");
		try {
			return IOUtils.toString(stencilsetStream, "utf-8");
		} catch (Exception e) {
			throw new ActivitiException("Error while loading stencil set", e);
		}
	}

	/**
	 * 获取流程定义的图片数据 ，流程部分 ID=》数据ID ，流程节点 id=》数据ID
	 * 
	 * @param processDefinitionId
	 *            流程定义 ID
	 * @return
	 */
	@RequestMapping(value = "/process-definition/diagram-layout/{processDefinitionId}", method = RequestMethod.GET, produces = "application/json")
	public ObjectNode getDiagramByProcessDefinitionId(@PathVariable String processDefinitionId) {
		// This handler and the two below return the definition service's JSON node cast to
		// ObjectNode, with the id taken from the URL path.
		return (ObjectNode)activitiDefinitionService.getDiagramByProcessDefinitionId(processDefinitionId);
	}

	/**
	 * 获取流程实例的图片数据 ，流程部分 ID=》数据ID ，流程节点 id=》数据ID
	 * 
	 * @param processInstanceId
	 *            流程实例 ID
	 * @return
	 */
	@RequestMapping(value = "/process-instance/diagram-layout/{processInstanceId}", method = RequestMethod.GET, produces = "application/json")
	public ObjectNode getDiagramByProcessInstanceId(@PathVariable String processInstanceId) {
		return (ObjectNode) activitiDefinitionService.getDiagramByProcessInstanceId(processInstanceId);
	}

	/**
	 * 获取任务节点数据
	 * 
	 * @param processInstanceId
	 *            流程实例 ID
	 * @return
	 */
	@RequestMapping(value = "/process-instance/highlights/{processInstanceId}", method = RequestMethod.GET, produces = "application/json")
	public ObjectNode getHighlighted(@PathVariable String processInstanceId) {
		return (ObjectNode) activitiDefinitionService.getHighlighted(processInstanceId);
	}
	
	
	/**
	 * 显示流程图片
	 * @param definitionId
	 * @param instanceId
	 * @param taskId
	 * @param response
	 * @throws IOException
	 */
	@RequestMapping(value = "graphics", method = RequestMethod.GET)
	public void graphics(String definitionId,String instanceId,String taskId, HttpServletResponse response) throws IOException {
		// The content type is set before the stream is fetched, so a request that yields no image
		// still gets image/png with an empty body.
		response.setContentType("image/png");
		InputStream is = activitiInstanceService.graphics( definitionId, instanceId, taskId);
		// The stream is null when no id was supplied, and nothing is written in that case.
		if (is != null) {
			int len = 0;
			byte[] b = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1, writing only len bytes each time;
			// for example, a 2500-byte image goes out as 1024, 1024 and 452 bytes.
			while ((len = is.read(b, 0, 1024)) != -1) {
				response.getOutputStream().write(b, 0, len);
			}
		}
	}
	
}
