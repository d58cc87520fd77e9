/*
 * Runtime-retained annotation with a single string value that reflection can read while the app
 * runs.
 */
package com.velvano.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface APIPath {
	String value();
}
