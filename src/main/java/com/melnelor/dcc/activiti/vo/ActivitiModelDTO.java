/*
 * Carries a new model's name, key and description into save, which fills in the id assigned by the
 * repository and returns this same object.
 */
package com.melnelor.dcc.activiti.vo;

public class ActivitiModelDTO {

	private String id;
	private String name;
	private String key;
	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
