package schema.util;

import java.lang.reflect.Type;

import json.SchemaContext;
import json.JsonSchema;

/**
 * Supplies a JSON schema for a Java type within a schema context.
 */
public interface SchemaProvider 
{

	JsonSchema getSchema(SchemaContext context, Type type);

	JsonSchema getSchema(SchemaContext context, Type type, boolean viaMethod);
}
