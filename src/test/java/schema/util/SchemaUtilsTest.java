/*
 * Checks that SchemaUtils.anySchema returns a new, equal {"type":"any"} node on each call, and
 * that CustomData converts it to and from that JSON text.
 */
package schema.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.pelnenor.commonutils.bo.CustomData;

import org.junit.Test;

public class SchemaUtilsTest {

    @Test
    public void anySchemaIsAFreshTypeAnyNodeThatCustomDataKeepsAsJson() {
        CustomData data = new CustomData();
        data.setDataJson(SchemaUtils.anySchema());
        assertEquals("{\"type\":\"any\"}", data.getJson());

        data.setJson("{\"type\":\"any\"}");
        assertEquals(SchemaUtils.anySchema(), data.getDataJson());
        assertNotSame(SchemaUtils.anySchema(), SchemaUtils.anySchema());
    }
}
