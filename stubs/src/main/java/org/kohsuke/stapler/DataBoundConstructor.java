/*
 * Stand-in for Stapler's org.kohsuke.stapler.DataBoundConstructor, which marks the constructor
 * Jenkins binds a step's form to.
 */
package org.kohsuke.stapler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.CONSTRUCTOR)
public @interface DataBoundConstructor {
}
