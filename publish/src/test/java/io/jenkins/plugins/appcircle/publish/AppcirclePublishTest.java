package io.jenkins.plugins.appcircle.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import hudson.AbortException;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.util.Secret;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.AppcircleServer;

class AppcirclePublishTest {

    @TempDir
    Path workspace;

    /**
     * Each perform writes its log here through the TaskListener lambda, so a test reads the whole
     * run as one string.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private void perform(String endpoint, String subOrganizationName, String appPath) throws Exception {
        new AppcirclePublish(Secret.fromString("pat+1"), endpoint, endpoint, subOrganizationName, "profile-1", appPath)
                .perform(new Run<>(), new FilePath(workspace.toFile()), new Launcher(),
                        () -> new PrintStream(log, true, StandardCharsets.UTF_8));
    }

    @Test
    void uploadsUnderSubOrganizationAndWaitsForTheTask() throws Exception {
        try (OutputStream out = Files.newOutputStream(workspace.resolve("app.apk"));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[] {1, 2, 3});
        }
        HttpServer server = AppcircleServer.start(0, List.of("pat+1"), List.of("QA"));
        try {
            perform("http://127.0.0.1:" + server.getAddress().getPort() + "/", "QA", "app.apk");
        } finally {
            // Stopped in finally so a failing perform still frees the port.
            server.stop(0);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        // Only presence is checked, not the order of the lines.
        for (String stage : List.of("Login is successful.", "Switched to sub-organization: QA",
                "Uploading app.apk to publish profile profile-1.", "Upload task id: ", " completed.")) {
            assertTrue(text.contains(stage), text);
        }
    }

    @Test
    void otherFileTypeFailsBeforeAnyRequest() throws Exception {
        Files.writeString(workspace.resolve("app.txt"), "text");
        // With an empty script, any request would be recorded and answered 500, so an empty
        // received list proves none was sent.
        try (ScriptedServer server = new ScriptedServer()) {
            AbortException e = assertThrows(AbortException.class, () -> perform(server.url(), "", "app.txt"));
            assertEquals("The app file must be an .ipa, .apk or .aab file: app.txt", e.getMessage());
            assertEquals(0, server.received.size());
        }
    }

    @Test
    void displayNameComesFromTheMessageBundle() throws Exception {
        Properties messages = new Properties();
        // The bundle is read straight from the classpath next to Messages, independent of the
        // accessor under test.
        try (InputStream in = Messages.class.getResourceAsStream("Messages.properties")) {
            messages.load(in);
        }
        assertEquals(messages.getProperty("AppcirclePublish.DescriptorImpl.DisplayName"),
                new AppcirclePublish.DescriptorImpl().getDisplayName());
    }
}
