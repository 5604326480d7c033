/*
 * Exercises the /dcc/activiti endpoints end to end through MockMvc in a full Spring context. The
 * helpers create a model, store the /process.json diagram into it, deploy it, start instances and
 * find their tasks, with each step passing its id to the next. Every test builds its own models
 * and deployments. Assertions look for their own ids with hasItem or filters rather than exact
 * lists, because other tests in the same context add data too.
 */
package com.melnelor.dcc.activiti;

import static org.hamcrest.Matchers.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.jayway.jsonpath.JsonPath;
import com.melnelor.dcc.activiti.util.CustomUserEntityManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.activiti.engine.ManagementService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.impl.persistence.entity.UserIdentityManager;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
public class ActivitiRestControllerTest {

	private static final String BASE = "/dcc/activiti/";

	@Autowired
	private MockMvc mvc;
	@Autowired
	private RepositoryService repositoryService;

	/**
	 * Reads a JsonPath from the response body decoded as UTF-8. The result type is inferred from
	 * the caller, so a path that yields another type fails with a ClassCastException at the call
	 * site.
	 */
	private <T> T read(ResultActions result, String path) throws Exception {
		return JsonPath.read(result.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8), path);
	}

	private String createModel() throws Exception {
		// Creates a model named Leave with key leave and returns the new id found at $.data.id.
		return read(mvc.perform(post(BASE + "model/save").contentType("application/json").content("{\"name\":\"Leave\",\"key\":\"leave\"}")), "$.data.id");
	}

	private String saveProcess(String modelId) throws Exception {
		String json = IOUtils.toString(getClass().getResourceAsStream("/process.json"), StandardCharsets.UTF_8);
		mvc.perform(post(BASE + "model/" + modelId + "/save").contentType("application/x-www-form-urlencoded")
				.param("name", "Leave2").param("description", "d2").param("json_xml", json)).andExpect(status().isOk());
		return modelId;
	}

	/** answers the process definition id of a newly deployed model */
	private String deploy() throws Exception {
		// The deploy message ends with the deployment id after the first '='. For example, a
		// message ending "=2501" yields deployment id "2501".
		String msg = read(mvc.perform(get(BASE + "model/deploy").param("modelId", saveProcess(createModel()))), "$.msg");
		assertTrue(msg.startsWith("部署成功，部署ID="), msg);
		// singleResult expects the deployment to hold exactly one process definition.
		return repositoryService.createProcessDefinitionQuery().deploymentId(msg.substring(msg.indexOf('=') + 1)).singleResult().getId();
	}

	private String start(String definitionId) throws Exception {
		return read(mvc.perform(get(BASE + "process/start").param("id", definitionId).param("businessKey", "b1")), "$.data.processInstanceId");
	}

	private String taskOf(String instanceId) throws Exception {
		// The filter picks this instance's tasks out of the tasks of all tests. A page size of 100
		// leaves room for those other tasks.
		List<String> ids = read(mvc.perform(post(BASE + "task/list").param("pageSize", "100")), "$.data[?(@.processInstanceId=='" + instanceId + "')].id");
		// Throws IndexOutOfBoundsException if the instance has no open task.
		return ids.get(0);
	}

	@Test
	public void engineUsesCustomUserEntityManager(@Autowired ManagementService managementService, @Autowired CustomUserEntityManager manager) {
		// Runs a lambda as an engine command to fetch the session the engine uses for
		// UserIdentityManager, and checks that it is the very same Spring bean.
		assertSame(manager, managementService.executeCommand(context -> context.getSession(UserIdentityManager.class)));
	}

	@Test
	public void savedModelAnswersEmptyCanvas() throws Exception {
		String id = createModel();
		// A fresh model's source is the empty canvas, so model.resourceId reads "canvas".
		mvc.perform(get(BASE + "model/" + id + "/json")).andExpect(jsonPath("$.modelId").value(id)).andExpect(jsonPath("$.model.resourceId").value("canvas"));
		mvc.perform(get(BASE + "model/getModelById/" + id)).andExpect(jsonPath("$.name").value("Leave"));
	}

	@Test
	public void editorSaveStoresJsonNameAndDescription() throws Exception {
		// The name and description come from the form save, and process_id comes from the saved
		// /process.json diagram.
		mvc.perform(get(BASE + "model/" + saveProcess(createModel()) + "/json")).andExpect(jsonPath("$.name").value("Leave2"))
				.andExpect(jsonPath("$.description").value("d2")).andExpect(jsonPath("$.model.properties.process_id").value("leave"));
	}

	@Test
	public void listsModelsAndDefinitions() throws Exception {
		String definitionId = deploy();
		mvc.perform(get(BASE + "model/list")).andExpect(jsonPath("$.data[*].name", hasItem("Leave2")));
		// modelAndProcessList nests each model's deployed definitions under children.
		mvc.perform(get(BASE + "model/modelAndProcessList")).andExpect(jsonPath("$.data[*].children[*].id", hasItem(definitionId)));
		mvc.perform(get(BASE + "model/deployedlist")).andExpect(jsonPath("$.data[*].id", hasItem(definitionId)));
		mvc.perform(get(BASE + "process/list")).andExpect(jsonPath("$.data[*].id", hasItem(definitionId)));
	}

	@Test
	public void deleteRemovesModel() throws Exception {
		String id = createModel();
		mvc.perform(post(BASE + "model/delete").param("id", id)).andExpect(jsonPath("$.success").value(true));
		mvc.perform(get(BASE + "model/list")).andExpect(jsonPath("$.data[*].id", not(hasItem(id))));
	}

	@Test
	public void deployOfUnknownModelFails() throws Exception {
		// An unknown model id must answer a failure message, not an error status.
		mvc.perform(get(BASE + "model/deploy").param("modelId", "nope")).andExpect(jsonPath("$.msg", startsWith("部署失败，")));
	}

	@Test
	public void startAnswersInstance() throws Exception {
		mvc.perform(get(BASE + "process/start").param("id", deploy()).param("businessKey", "b1"))
				.andExpect(jsonPath("$.data.businessKey").value("b1")).andExpect(jsonPath("$.data.activityId").value("approve"));
	}

	@Test
	public void taskListFiltersByGroupAndPages() throws Exception {
		String definitionId = deploy();
		String instanceId = start(definitionId);
		// The second instance ensures at least two tasks exist, so a page size of 1 answering
		// exactly one task proves that paging cuts the list.
		start(definitionId);
		mvc.perform(post(BASE + "task/list").param("groupName", "managers").param("taskName", "Approve").param("pageSize", "100"))
				.andExpect(jsonPath("$.data[*].processInstanceId", hasItem(instanceId)));
		// The clerks group is expected to match no task, so the filter returns an empty list.
		mvc.perform(post(BASE + "task/list").param("groupName", "clerks")).andExpect(jsonPath("$.data", hasSize(0)));
		mvc.perform(post(BASE + "task/list").param("pageSize", "1")).andExpect(jsonPath("$.data", hasSize(1)));
	}

	@Test
	public void completeEndsInstanceInHistory() throws Exception {
		String instanceId = start(deploy());
		// containsInAnyOrder requires exactly these two entries, so before completion the history
		// holds only the start event and the approve task.
		mvc.perform(get(BASE + "process/historyList").param("id", instanceId)).andExpect(jsonPath("$.data[*].activityId", containsInAnyOrder("start", "approve")));
		String taskId = taskOf(instanceId);
		mvc.perform(get(BASE + "task/complete").param("taskId", taskId)).andExpect(jsonPath("$.msg").value("发送成功"));
		mvc.perform(get(BASE + "process/historyList").param("id", instanceId)).andExpect(jsonPath("$.data[*].activityId", hasItem("end")));
		// A task that has already been completed no longer exists, so completing it again answers
		// the failure message.
		mvc.perform(get(BASE + "task/complete").param("taskId", taskId)).andExpect(jsonPath("$.msg", startsWith("发送失败，")));
		taskId = taskOf(start(deploy()));
		// POST is accepted as well and answers the completed task id in data.
		mvc.perform(post(BASE + "task/complete").param("taskId", taskId)).andExpect(jsonPath("$.data").value(taskId));
	}

	@Test
	public void diagramLayoutsAndHighlights() throws Exception {
		String definitionId = deploy();
		String instanceId = start(definitionId);
		// Three activities: start, approve and end, matching the history asserted elsewhere.
		mvc.perform(get(BASE + "process-definition/diagram-layout/" + definitionId)).andExpect(jsonPath("$.activities", hasSize(3)));
		mvc.perform(get(BASE + "process-instance/diagram-layout/" + instanceId)).andExpect(jsonPath("$.highLightedActivities", contains("approve")));
		// flow1 is the only flow taken so far, leading from start to approve.
		mvc.perform(get(BASE + "process-instance/highlights/" + instanceId)).andExpect(jsonPath("$.flows", contains("flow1")));
	}

	@Test
	public void graphicsAnswersPng() throws Exception {
		String definitionId = deploy();
		String instanceId = start(definitionId);
		// Each parameter kind is sent alone, so the endpoint must render from any one of the three
		// ids.
		for (String[] param : new String[][] { { "definitionId", definitionId }, { "instanceId", instanceId }, { "taskId", taskOf(instanceId) } }) {
			byte[] png = mvc.perform(get(BASE + "graphics").param(param[0], param[1])).andReturn().getResponse().getContentAsByteArray();
			// PNG files begin with one byte followed by the ASCII letters "PNG", so bytes 1 to 3
			// are compared.
			assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
		}
	}

	@Test
	public void stencilsetIsServed() throws Exception {
		mvc.perform(get(BASE + "editor/stencilset")).andExpect(jsonPath("$.namespace").value("http://b3mn.org/stencilset/bpmn2.0#"));
	}

}
