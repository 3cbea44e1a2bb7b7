package solrafen.frameworks.plugin;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>
 * Against each interface (that has been annotated with
 * {@link InterfaceAudience}) the developer is encouraged to also place an
 * {@link InterfaceStability} annotation.
 * </p>
 *
 * @see Stable
 * @see Evolving
 * @see Unstable
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public @interface InterfaceStability {
    /**
     * Can evolve while retaining compatibility for minor release boundaries;
     * can break compatibility only at major release boundaries.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Stable {
    };

    /**
     * Evolving, but can break compatibility at minor release (i.e. m.x)
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Evolving {
    };

    /**
     * No guarantee is provided as to reliability or stability across any level
     * of release granularity.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Unstable {
    };
}
