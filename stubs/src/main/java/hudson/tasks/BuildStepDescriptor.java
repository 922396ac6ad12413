/*
 * Stand-in for Jenkins' hudson.tasks.BuildStepDescriptor, which describes a build step to Jenkins'
 * forms; only the members the plugin overrides.
 */
package hudson.tasks;

import hudson.model.AbstractProject;

public abstract class BuildStepDescriptor<T> {

    public abstract boolean isApplicable(Class<? extends AbstractProject> jobType);

    public abstract String getDisplayName();
}
