package solrafen.frameworks.plugin;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>
 * Annotation to document interface audience. Use one of {@link Public},
 * {@link LimitedPrivate} or {@link Private} for interface classes.
 * </p>
 *
 * @see Public
 * @see LimitedPrivate
 * @see Private
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public @interface InterfaceAudience {
    /**
     * Intended for use by any project or application.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Public {
    };

    /**
     * Intended only for the project(s) specified in the annotation.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface LimitedPrivate {
        /**
         * Names of the projects the annotated interface is meant for. With RUNTIME retention the
         * names stay readable through reflection as well as in the generated docs.
         */
        String[] value();
    };

    /**
     * Intended for use only within the defined interface.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Private {
    };
}
