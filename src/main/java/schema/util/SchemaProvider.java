/*
 * Contract for producing a Jackson JsonNode schema for a reflected Java type, given a serializer
 * provider; one overload adds a boolean flag.
 */
package schema.util;

import java.lang.reflect.Type;

import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.JsonNode;

public interface SchemaProvider 
{

	JsonNode getSchema(SerializerProvider context, Type type);

	JsonNode getSchema(SerializerProvider context, Type type, boolean viaMethod);
}
