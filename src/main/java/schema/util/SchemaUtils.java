/*
 * Builds a fresh Jackson ObjectNode whose only field sets "type" to "any"; each call returns a new
 * node, so callers may modify it.
 */
package schema.util;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import com.fasterxml.jackson.databind.JsonNode;

public abstract class SchemaUtils {

	public static JsonNode anySchema() {
		final ObjectNode rv = JsonNodeFactory.instance.objectNode();
		rv.put("type", "any");
		return rv;
	}
}
