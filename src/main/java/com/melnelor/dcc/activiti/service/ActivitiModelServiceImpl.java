/*
 * Manages editor models in the engine repository. Each model holds two parts: a meta-info JSON
 * string with name, description and revision, and an editor source with the diagram JSON. Creating
 * and saving both go through the shared saveModel helper, which writes meta-info before the source
 * is stored. Listings turn process definitions into plain maps, and activity history comes from
 * the history service ordered by start time.
 */
package com.melnelor.dcc.activiti.service;

import com.melnelor.dcc.activiti.ActivitiModelService;
import com.melnelor.dcc.activiti.vo.ActivitiModelDTO;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.repository.Model;
import org.activiti.engine.repository.ProcessDefinition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;

@Component("activitiModelService")
public class ActivitiModelServiceImpl implements ActivitiModelService {

	/**
	 * Minimal editor canvas stored as a new model's source, so getEditorJson can parse it before
	 * anything is drawn. The test expects its resourceId to be "canvas".
	 */
	private static final String EMPTY_CANVAS = "{\"id\":\"canvas\",\"resourceId\":\"canvas\",\"stencilset\":{\"namespace\":\"http://b3mn.org/stencilset/bpmn2.0#\"}}";

	@Autowired
	protected RepositoryService repositoryService;
	@Autowired
	protected HistoryService historyService;

	protected ObjectMapper objectMapper = new ObjectMapper();

	@Override
	public ObjectNode getEditorJson(String id) {
		Model model = repositoryService.getModel(id);
		// The meta-info object becomes the answer, with the id added under "modelId" and the
		// parsed source nested under "model". For example, {"name":"Leave","revision":1} grows
		// into {"name":"Leave","revision":1,"modelId":id,"model":{...}}.
		ObjectNode modelNode = readTree(model.getMetaInfo());
		modelNode.put("modelId", model.getId());
		modelNode.set("model", readTree(new String(repositoryService.getModelEditorSource(id), StandardCharsets.UTF_8)));
		return modelNode;
	}

	@Override
	public List<Model> list() {
		return repositoryService.createModelQuery().list();
	}

	@Override
	public List<Map<String, Object>> listModelProcessTree() {
		List<Map<String, Object>> tree = new ArrayList<Map<String, Object>>();
		for (Model model : list()) {
			Map<String, Object> node = new LinkedHashMap<String, Object>();
			node.put("id", model.getId());
			node.put("name", model.getName());
			node.put("key", model.getKey());
			// A model with no deployment id gets an empty children list without running a query.
			// Otherwise its children are the definitions of that deployment.
			node.put("children", model.getDeploymentId() == null ? Collections.emptyList()
					: toValues(repositoryService.createProcessDefinitionQuery().deploymentId(model.getDeploymentId()).list()));
			tree.add(node);
		}
		return tree;
	}

	@Override
	public ActivitiModelDTO save(ActivitiModelDTO dto) {
		Model model = repositoryService.newModel();
		model.setKey(dto.getKey());
		// New models start at revision 1. The save must come first, because the repository assigns
		// the model id on save, and both addModelEditorSource and the returned DTO need that id.
		saveModel(model, objectMapper.createObjectNode().put("revision", 1), dto.getName(), dto.getDescription());
		repositoryService.addModelEditorSource(model.getId(), EMPTY_CANVAS.getBytes(StandardCharsets.UTF_8));
		dto.setId(model.getId());
		return dto;
	}

	@Override
	public void saveModel(String id, MultiValueMap<String, String> values) {
		Model model = repositoryService.getModel(id);
		// The stored meta-info is reused, so keys other than name and description, such as
		// revision, survive the update.
		saveModel(model, readTree(model.getMetaInfo()), values.getFirst("name"), values.getFirst("description"));
		// The form field json_xml carries the diagram JSON, which replaces the editor source.
		repositoryService.addModelEditorSource(id, values.getFirst("json_xml").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The name is stored both in the meta-info JSON and on the model itself, while the description
	 * lives only in the meta-info. The model is then persisted in one save.
	 */
	protected void saveModel(Model model, ObjectNode metaInfo, String name, String description) {
		metaInfo.put("name", name);
		metaInfo.put("description", description);
		model.setName(name);
		model.setMetaInfo(metaInfo.toString());
		repositoryService.saveModel(model);
	}

	@Override
	public void deleteModel(String id) {
		repositoryService.deleteModel(id);
	}

	@Override
	public List<Map<String, Object>> listProcessDefinition() {
		return toValues(repositoryService.createProcessDefinitionQuery().list());
	}

	@Override
	public List<HistoricActivityInstance> listActInstance(String processInstanceId) {
		// Oldest first, so the list follows the order in which the instance reached its
		// activities.
		return historyService.createHistoricActivityInstanceQuery().processInstanceId(processInstanceId)
				.orderByHistoricActivityInstanceStartTime().asc().list();
	}

	/** ProcessDefinitionEntity 不能写成 JSON */
	protected List<Map<String, Object>> toValues(List<ProcessDefinition> definitions) {
		List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
		for (ProcessDefinition definition : definitions) {
			Map<String, Object> value = new LinkedHashMap<String, Object>();
			value.put("id", definition.getId());
			value.put("key", definition.getKey());
			value.put("name", definition.getName());
			value.put("version", definition.getVersion());
			value.put("deploymentId", definition.getDeploymentId());
			values.add(value);
		}
		return values;
	}

	/**
	 * The result is cast to ObjectNode, so valid JSON that is not an object fails with a
	 * ClassCastException. Parse errors are wrapped in an ActivitiException.
	 */
	protected ObjectNode readTree(String json) {
		try {
			return (ObjectNode) objectMapper.readTree(json);
		} catch (IOException e) {
			throw new ActivitiException("Error reading model json", e);
		}
	}

}
