/*
 * Stand-in for Jenkins' hudson.model.TaskListener, the build log a step writes to; only the member
 * the plugin calls.
 */
package hudson.model;

import java.io.PrintStream;

public interface TaskListener {
    PrintStream getLogger();
}
