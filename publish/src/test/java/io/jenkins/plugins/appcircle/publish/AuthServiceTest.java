/*
 * Calls AuthService.resolveAccessToken against ScriptedServer and checks both the token returned
 * and the requests made. The cases are a root token when no sub-organization is named, a second
 * exchange for a named one, and the message of each failure. The PAT a+b=c%d&e holds +, =, % and
 * &, which form encoding must escape, so decoding the login body shows whether it arrives intact.
 */
package io.jenkins.plugins.appcircle.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.TaskListener;
import hudson.util.Secret;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AuthServiceTest {

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * TaskListener has a single method, so a lambda serves; auto-flush puts each line in log at
     * once.
     */
    private final TaskListener listener = () -> new PrintStream(log, true, StandardCharsets.UTF_8);

    /**
     * The same server answers for both the auth and the API endpoint.
     */
    private String resolve(ScriptedServer server, String subOrganizationName) throws Exception {
        return AuthService.resolveAccessToken(Secret.fromString("a+b=c%d&e"), server.url(), server.url(),
                subOrganizationName, listener);
    }

    @Test
    void rootTokenWithoutSubOrganizationAndPatArrivesUnchanged() throws Exception {
        try (ScriptedServer server = new ScriptedServer("200 {\"access_token\":\"root\"}")) {
            // A name of only spaces counts as none: just the login request is made and the root
            // token returned.
            assertEquals("root", resolve(server, "  "));
            ScriptedServer.Received login = server.received.get(0);
            assertEquals("POST /auth/v2/token", login.method() + " " + login.uri());
            assertEquals("pat=a+b=c%d&e", URLDecoder.decode(login.body(), StandardCharsets.UTF_8));
            assertEquals(1, server.received.size());
        }
    }

    @Test
    void subOrganizationTokenFromSecondExchange() throws Exception {
        // The list holds a decoy name and a QA entry with an empty id ahead of the usable QA with
        // id 42; the exchange must use 42 and the name trimmed from " QA ".
        try (ScriptedServer server = new ScriptedServer("200 {\"access_token\":\"root\"}",
                "200 {\"data\":[{\"name\":\"Other\",\"id\":\"1\"},{\"name\":\"QA\",\"id\":\"\"},"
                        + "{\"name\":\"QA\",\"id\":\"42\"}]}",
                "200 {\"access_token\":\"sub\"}")) {
            assertEquals("sub", resolve(server, " QA "));
            ScriptedServer.Received list = server.received.get(1);
            // The organizations are read as one page of up to 1000, with the root token as bearer.
            assertEquals("/identity/v1/organizations?page=1&perPage=1000", list.uri());
            assertEquals("Bearer root", list.authorization());
            assertTrue(server.received.get(2).body().contains("subOrganizationId=42"));
            assertTrue(log.toString(StandardCharsets.UTF_8).contains("Switched to sub-organization: QA"));
        }
    }

    @Test
    void failures() throws Exception {
        try (ScriptedServer server = new ScriptedServer("401 ")) {
            // The login fails first, so the null sub-organization name plays no part.
            IOException e = assertThrows(IOException.class, () -> resolve(server, null));
            assertTrue(e.getMessage().startsWith("Login Request failed (401 "), e.getMessage());
        }
        // Names match case-sensitively: "qa" does not satisfy QA.
        try (ScriptedServer server = new ScriptedServer("200 {\"access_token\":\"root\"}",
                "200 {\"data\":[{\"name\":\"qa\",\"id\":\"1\"}]}")) {
            IOException e = assertThrows(IOException.class, () -> resolve(server, "QA"));
            assertTrue(e.getMessage().startsWith("Sub-organization 'QA' could not be found"), e.getMessage());
        }
        // The sub-organization is found but its token exchange is refused, and the message carries
        // the status.
        try (ScriptedServer server = new ScriptedServer("200 {\"access_token\":\"root\"}",
                "200 {\"data\":[{\"name\":\"QA\",\"id\":\"1\"}]}", "403 ")) {
            IOException e = assertThrows(IOException.class, () -> resolve(server, "QA"));
            assertEquals("Could not authenticate against sub-organization 'QA' (HTTP 403).", e.getMessage());
        }
        try (ScriptedServer server = new ScriptedServer()) {
            // An empty API endpoint fails before any request, even with a reachable auth endpoint.
            assertThrows(IOException.class, () -> AuthService.resolveAccessToken(Secret.fromString("p"),
                    server.url(), "", null, listener));
            assertEquals(0, server.received.size());
        }
    }
}
