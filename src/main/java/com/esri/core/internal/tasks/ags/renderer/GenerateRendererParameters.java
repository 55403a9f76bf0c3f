/*
 * Holds a classification definition and an optional where filter and turns them into the request
 * map for a generate-renderer call, always asking for a JSON reply.
 */
package com.esri.core.internal.tasks.ags.renderer;

import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.renderer.ClassificationDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

public class GenerateRendererParameters extends TaskParameters {
	private static final long serialVersionUID = 1L;

	/**
	 * Filter clause; null or empty leaves it out of the request.
	 */
	private String where;

	private ClassificationDefinition classificationDefinition;

	public GenerateRendererParameters(ClassificationDefinition classificationDefinition) {
		this.classificationDefinition = classificationDefinition;
	}

	public void setClassificationDefinition(ClassificationDefinition classificationDefinition) {
		this.classificationDefinition = classificationDefinition;
	}

	public ClassificationDefinition getClassificationDefinition() {
		return classificationDefinition;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getWhere() {
		return where;
	}

	@Override
	public Map generateRequestParams() {
		Map params = new LinkedHashMap();
		// Always present, so the reply is requested as JSON.
		params.put("f", "json");

		if (classificationDefinition != null)
			params.put("classificationDef", classificationDefinition.toJson());

		if (where != null && where.length() > 0)
			params.put("where", where);

		return params;
	}

	@Override
	public boolean validate() {
		// A request is valid only with a classification definition; the where filter is optional.
		return this.classificationDefinition != null;
	}

	@Override
	public String toString() {
		return "GenerateRendererTaskParametersInternal [Classification Definition=" + classificationDefinition
				+ ", Where=" + where + "]";
	}
}
