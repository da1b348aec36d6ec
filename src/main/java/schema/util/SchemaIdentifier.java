/*
 * Annotation retained at runtime, so reflection can read its id value.
 */
package schema.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SchemaIdentifier 
{
    String id() default "";
}
