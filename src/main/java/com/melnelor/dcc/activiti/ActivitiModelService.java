/*
 * Contract for editor models: reading and saving editor JSON, creating and deleting models,
 * listing models with their deployed definitions, listing all definitions, and reading an
 * instance's activity history.
 */
package com.melnelor.dcc.activiti;

import com.melnelor.dcc.activiti.vo.ActivitiModelDTO;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.repository.Model;
import org.springframework.util.MultiValueMap;

public interface ActivitiModelService {

	JsonNode getEditorJson(String id);

	List<Model> list();

	List<Map<String, Object>> listModelProcessTree();

	ActivitiModelDTO save(ActivitiModelDTO dto);

	void saveModel(String id, MultiValueMap<String, String> values);

	void deleteModel(String id);

	List<Map<String, Object>> listProcessDefinition();

	List<HistoricActivityInstance> listActInstance(String processInstanceId);

}
