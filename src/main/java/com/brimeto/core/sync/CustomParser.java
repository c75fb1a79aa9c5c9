package com.brimeto.core.sync;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a static method on the parsed class that builds this field's value from its JSON.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CustomParser {
    // method should exist in parsed class (class with fields)
    // it should be static and take one argument: JsonElement - the json value of the field
    String parserMethod();
}
