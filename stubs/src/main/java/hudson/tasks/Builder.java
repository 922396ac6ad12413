/*
 * Stand-in for Jenkins' hudson.tasks.Builder, the base of a build step.
 */
package hudson.tasks;

public abstract class Builder {
}
