/*
 * Stand-in for Jenkins' hudson.Launcher, which starts processes for a build.
 */
package hudson;

public class Launcher {
}
