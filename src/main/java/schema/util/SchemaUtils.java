package schema.util;

import node.JsonSchemaFactory;
import node.ObjectSchema;

import json.JsonSchema;

public abstract class SchemaUtils {

	/**
	 * Schema for a value of unconstrained type, marked with type "any".
	 */
	public static JsonSchema anySchema() {
		final ObjectSchema rv = JsonSchemaFactory.instance.objectSchema();
		rv.put("type", "any");
		return rv;
	}
}
