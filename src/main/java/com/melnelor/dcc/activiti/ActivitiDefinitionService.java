/*
 * Contract for reading process diagram layouts, by definition id or by instance id, and an
 * instance's highlighted elements, all as JSON.
 */
package com.melnelor.dcc.activiti;

import com.fasterxml.jackson.databind.JsonNode;

public interface ActivitiDefinitionService {

	JsonNode getDiagramByProcessDefinitionId(String processDefinitionId);

	JsonNode getDiagramByProcessInstanceId(String processInstanceId);

	JsonNode getHighlighted(String processInstanceId);

}
