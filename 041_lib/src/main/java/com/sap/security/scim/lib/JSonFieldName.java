/*
 * Runtime annotation on fields; when present, its value replaces the Java field name as the JSON
 * member name in JSonUtils' Gson naming strategy.
 */
package com.sap.security.scim.lib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface JSonFieldName
{
    String value();
}
