/*
 * Stand-in for Jenkins' hudson.model.Run, the build a step runs in.
 */
package hudson.model;

public class Run<JobT, RunT> {
}
