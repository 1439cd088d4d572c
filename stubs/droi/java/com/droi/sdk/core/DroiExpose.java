// Stand-in for the Droi cloud SDK's DroiExpose (the SDK is not served): marks the fields that a
// DroiObject sends and receives.
package com.droi.sdk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DroiExpose {
}
