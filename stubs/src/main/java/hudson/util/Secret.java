/*
 * Stand-in for Jenkins' hudson.util.Secret: Jenkins is the host that loads the plugin and no
 * registry serves it here. Holds the plain value, with only the members the plugin calls.
 */
package hudson.util;

public final class Secret {
    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    public static Secret fromString(String data) {
        return new Secret(data == null ? "" : data);
    }

    public String getPlainText() {
        return value;
    }

    /** The plain value of the secret, "" for null. */
    public static String toString(Secret s) {
        return s == null ? "" : s.getPlainText();
    }
}
