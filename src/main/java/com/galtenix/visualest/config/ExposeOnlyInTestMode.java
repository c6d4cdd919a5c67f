package com.galtenix.visualest.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because the Configurator's Gson strategies read this annotation
 * reflectively on each field.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface ExposeOnlyInTestMode {

    /**
     *  If the {@link #serialize()} return {@code true} (the default), this field will be
     * serialized into Json if the configTestMode equals with true
     */
    boolean serialize() default true;

    /**
     *  If the {@link #deserialize()} return {@code true} (the default), this field will be
     * deserialized from Json if the configTestMode equals with true
     */
    boolean deserialize() default true;

}
