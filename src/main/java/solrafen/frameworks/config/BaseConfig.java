/*
 * Base class for configuration objects built from Java Properties. Every constructor ends in
 * initFrom, and updateFrom runs doUpdateFrom and then doUpdatedFrom; these are empty hooks that
 * subclasses fill in. toProperties asks the subclass, through doToProperties, to write its state
 * into a new Properties. mergeTo copies that output into a caller's Properties and builds a new
 * instance of the same runtime class from the result.
 */
package solrafen.frameworks.config;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Properties;

public abstract class BaseConfig implements Cloneable{

    protected BaseConfig(Properties pProps) {
        // ConfigProps turns a null argument into an empty Properties, so initFrom always receives
        // a non-null ConfigProps.
        initFrom(new ConfigProps(pProps));
    }

    protected BaseConfig(String pFile) {
        // The name is looked up relative to the runtime subclass. A missing resource gives an
        // empty ConfigProps, and a failed load throws IllegalStateException.
        initFrom(ConfigProps.loadFrom(getClass(), pFile));
    }

    protected BaseConfig(ConfigProps pProps) {
        initFrom(pProps);
    }

    /**
     * This runs from every constructor, so an override runs before the subclass's own field
     * initializers and constructor body.
     */
    protected void initFrom(ConfigProps pProps) {
        // empty here by default, subclasses can override
    }

    protected void doUpdateFrom(ConfigProps pProps) {
        // empty here by default, subclasses can override
    }

    protected void doUpdatedFrom(ConfigProps pProps) {
        // empty here by default, subclasses can override
    }

    public void updateFrom(Properties pProps) {
        updateFrom(new ConfigProps(pProps));
    }

    /**
     * Both hooks receive the same props, and doUpdateFrom always runs before doUpdatedFrom.
     */
    public void updateFrom(ConfigProps pProps) {
        doUpdateFrom(pProps);
        doUpdatedFrom(pProps);
    }

    protected void doToProperties(Properties pProps) {
        // empty here by default, subclasses can override
    }

    protected static void addAllProperties(Properties pSrc, Properties pDest){
        addAllProperties(pSrc, pDest, true);
    }

    /**
     * Both arguments must be non-null. propertyNames also yields the source's defaults. With
     * pOverwrite false, a key whose value in pDest is non-null is kept; this counts values that
     * come from pDest's own defaults.
     */
    protected static void addAllProperties(Properties pSrc, Properties pDest, boolean pOverwrite) {
        if (pSrc == null) {
            throw new IllegalArgumentException("Null source not allowed.");
        }
        if (pDest == null) {
            throw new IllegalArgumentException("Null destination not allowed.");
        }
        Enumeration<?> names = pSrc.propertyNames();
        while (names.hasMoreElements()) {
            final String name = (String) names.nextElement();
            if (!pOverwrite && pDest.getProperty(name) != null) {
                continue;   // skip already set properties if not overwriting
            }
            pDest.setProperty(name, pSrc.getProperty(name));
        }
    }

    public Properties toProperties() {
        final Properties result = new Properties();
        doToProperties(result);
        return result;
    }

    /**
     * pProperties is modified in place before the new instance is built. The runtime class needs a
     * public constructor taking Properties. Any reflective failure, including an exception from
     * that constructor, becomes an IllegalStateException.
     */
    public BaseConfig mergeTo(Properties pProperties, final boolean pOverwrite) {
        final Properties source = this.toProperties();
        addAllProperties(source, pProperties, pOverwrite);
        try {
            Constructor<BaseConfig> ctor = (Constructor<BaseConfig>)getClass().getConstructor(Properties.class);
            return ctor.newInstance(pProperties);
        } catch (Exception e) {
            throw new IllegalStateException(getClass().getSimpleName() + " could not merge properties");
        }
    }

    /**
     * Object.clone gives a shallow copy, so subclass fields that hold references are shared with
     * the original.
     */
    @Override
    @SuppressWarnings("unchecked")
    public BaseConfig clone(){
        try {
            return (BaseConfig)super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }   
}
