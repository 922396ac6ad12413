/*
 * Checks when clients from AppcircleHttpClients keep the Authorization header across redirects.
 * The first test fixes the rule: scheme, host and port must match, the host compared without case
 * and a port of -1 read as the scheme's default 443. The second sends real requests through two
 * ScriptedServers and reads what each received.
 */
package io.jenkins.plugins.appcircle.publish;

import static io.jenkins.plugins.appcircle.publish.AppcircleHttpClients.keepsToken;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.Test;

class AppcircleHttpClientsTest {

    @Test
    void sameOriginRule() {
        HttpHost https = new HttpHost("api.example.com", -1, "https");
        assertTrue(keepsToken(https, new HttpHost("API.Example.com", 443, "https")));
        assertFalse(keepsToken(https, new HttpHost("api.example.com", 443, "http")));
        assertFalse(keepsToken(https, new HttpHost("api.example.com", 8443, "https")));
        assertFalse(keepsToken(https, new HttpHost("other.example.com", -1, "https")));
    }

    @Test
    void tokenFollowsOnlySameOriginRedirects() throws Exception {
        // The origin's script: the first /start redirects to /next, which answers 200; the second
        // /start redirects to the other server, whose single answer is 200.
        try (ScriptedServer other = new ScriptedServer("200 ok");
             ScriptedServer origin = new ScriptedServer("302 /next", "200 ok", "302 " + other.url() + "/x");
             CloseableHttpClient client = AppcircleHttpClients.createDefault()) {
            for (int i = 0; i < 2; i++) {
                HttpGet get = new HttpGet(origin.url() + "/start");
                get.setHeader("Authorization", "Bearer token");
                try (CloseableHttpResponse response = client.execute(get)) {
                    assertEquals(200, response.getStatusLine().getStatusCode());
                }
            }
            // origin.received holds /start, /next, /start in that order, so entry 1 is the
            // same-origin hop.
            assertEquals("/next", origin.received.get(1).uri());
            assertEquals("Bearer token", origin.received.get(1).authorization());
            // Entry 2 is the second /start, sent directly with the header before the cross-origin
            // redirect.
            assertEquals("Bearer token", origin.received.get(2).authorization());
            // The hop to the other port arrives with no Authorization header at all.
            assertNull(other.received.get(0).authorization());
        }
    }
}
