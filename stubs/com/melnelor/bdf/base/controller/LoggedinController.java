package com.melnelor.bdf.base.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.task.Task;

/**
 * Stand-in for the maker's bdf framework base controller (served by no registry): only the members
 * this project calls. Answers are JSON; sign-in is not rebuilt, so there is no login check.
 */
public class LoggedinController {

	/** Tasks are written through the Task interface: a TaskEntity's own getters load lazily. */
	@JsonSerialize(as = Task.class)
	private interface TaskMixIn {
	}

	private static final ObjectMapper MAPPER = new ObjectMapper().addMixIn(TaskEntity.class, TaskMixIn.class);

	protected String success() {
		return success(null);
	}

	protected String success(Object data) {
		return json(true, "data", data);
	}

	protected void write(HttpServletResponse response, String text) throws IOException {
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(text);
	}

	protected void writeOk(HttpServletResponse response, String msg) {
		writeMessage(response, true, msg);
	}

	protected void writeError(HttpServletResponse response, String msg) {
		writeMessage(response, false, msg);
	}

	private void writeMessage(HttpServletResponse response, boolean success, String msg) {
		try {
			write(response, json(success, "msg", msg));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String json(boolean success, String name, Object value) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("success", success);
		body.put(name, value);
		try {
			return MAPPER.writeValueAsString(body);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

}
