/*
 * Stand-in for Jenkins' hudson.model.AbstractProject, a job a build step may apply to.
 */
package hudson.model;

public abstract class AbstractProject {
}
