/*
 * Plays Jenkins' part for one run of the build step: builds it from -D properties named like its
 * settings, runs it on the workspace folder given as the argument with the log on standard output,
 * and on failure prints "ERROR: message" as Jenkins does and exits 1.
 */
package example;

import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.util.Secret;

import io.jenkins.plugins.appcircle.publish.AppcirclePublish;

import java.io.File;

public final class RunStep {

    public static void main(String[] args) throws Exception {
        AppcirclePublish step = new AppcirclePublish(Secret.fromString(System.getProperty("personalApiToken")),
                System.getProperty("authEndpoint"), System.getProperty("apiEndpoint"),
                System.getProperty("subOrganizationName"), System.getProperty("profileId"),
                System.getProperty("appPath"));
        try {
            step.perform(new Run<>(), new FilePath(new File(args[0])), new Launcher(), () -> System.out);
        } catch (Exception e) {
            System.out.println("ERROR: " + e.getMessage());
            System.exit(1);
        }
    }
}
