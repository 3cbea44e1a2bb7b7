package solrafen.frameworks.trace.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Source-level marker for methods.
 */
@Retention(value = RetentionPolicy.SOURCE)
@Target(value = {ElementType.METHOD})
public @interface Elastic {
}
