/*
 * Stand-in for Jenkins' hudson.Extension, the annotation by which Jenkins finds a descriptor.
 */
package hudson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Extension {
}
