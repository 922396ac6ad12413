/*
 * Stand-in for the Appcircle auth and API servers, which can't be reached here. One small server on
 * 127.0.0.1 serves every path the plugin calls: the token exchange, the organization list, the app
 * upload and the task state. It keeps everything in memory, computes each answer from the requests
 * and prints a line per request: method, path, status and the organization of the bearer token.
 *
 * java -cp stubs/target/classes standin.AppcircleServer PORT --pat TOKEN [--pat TOKEN ...] [--sub NAME ...]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

public final class AppcircleServer {

    private static final String ROOT = "(root)";
    private static final Pattern UPLOAD = Pattern.compile("/publish/v2/profiles/([^/]+)/[^/]+/app-versions");
    private static final Pattern TASK = Pattern.compile("/task/v1/tasks/([^/]+)");

    private final List<String> pats;
    /** Sub-organization id to name, ids given at start. */
    private final Map<String, String> subOrganizations = new LinkedHashMap<>();
    /** Access token to the name of its organization. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Task id to its reads so far and whether the uploaded file was a readable zip archive. */
    private final Map<String, int[]> tasks = new ConcurrentHashMap<>();

    private AppcircleServer(List<String> pats, List<String> subOrganizationNames) {
        this.pats = pats;
        for (String name : subOrganizationNames) {
            subOrganizations.put(UUID.randomUUID().toString(), name);
        }
    }

    public static void main(String[] args) throws IOException {
        List<String> pats = new ArrayList<>();
        List<String> subs = new ArrayList<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            (args[i].equals("--sub") ? subs : pats).add(args[i + 1]);
        }
        HttpServer server = start(Integer.parseInt(args[0]), pats, subs);
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free one. */
    public static HttpServer start(int port, List<String> pats, List<String> subOrganizationNames)
            throws IOException {
        AppcircleServer state = new AppcircleServer(pats, subOrganizationNames);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String org = auth == null ? null : state.tokens.get(auth.replaceFirst("^Bearer ", ""));
            Object[] answer;
            try {
                answer = state.answer(exchange, org);
            } catch (RuntimeException e) {
                answer = new Object[] {400, "{\"message\":\"" + e + "\"}"};
            }
            int status = (Integer) answer[0];
            String body = (String) answer[1];
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + status + " " + (answer.length > 2 ? answer[2] : org == null ? "-" : org));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The status, the body and, for a new token, the organization it is for. */
    private Object[] answer(HttpExchange exchange, String org) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/auth/v2/token") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
            if (!pats.contains(form.get("pat"))) {
                return new Object[] {401, ""};
            }
            String subId = form.get("subOrganizationId");
            String tokenOrg = subId == null ? ROOT : subOrganizations.get(subId);
            if (tokenOrg == null) {
                return new Object[] {403, ""};
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, tokenOrg);
            return new Object[] {200, "{\"access_token\":\"" + token + "\"}", tokenOrg};
        }
        if (org == null) {
            return new Object[] {401, ""};
        }
        Matcher upload = UPLOAD.matcher(path);
        Matcher task = TASK.matcher(path);
        if (path.equals("/identity/v1/organizations") && exchange.getRequestMethod().equals("GET")) {
            List<String> data = new ArrayList<>();
            subOrganizations.forEach((id, name) -> data.add("{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}"));
            return new Object[] {200, "{\"data\":[" + String.join(",", data) + "]}"};
        } else if (upload.matches() && exchange.getRequestMethod().equals("POST")
                && List.of("ios", "android").contains(upload.group(1))) {
            byte[] file = filePart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            String taskId = UUID.randomUUID().toString();
            tasks.put(taskId, new int[] {0, isZip(file) ? 1 : 0});
            return new Object[] {200, "{\"taskId\":\"" + taskId + "\"}"};
        } else if (task.matches() && exchange.getRequestMethod().equals("GET")) {
            int[] state = tasks.get(task.group(1));
            if (state == null) {
                return new Object[] {204, ""};
            }
            String stateBody = state[0]++ == 0 ? "1,\"stateName\":\"Running\""
                    : state[1] == 1 ? "3,\"stateName\":\"Completed\"" : "2,\"stateName\":\"Canceled\"";
            return new Object[] {200, "{\"stateValue\":" + stateBody + "}"};
        }
        return new Object[] {404, ""};
    }

    /** The content of the multipart/form-data part named File. */
    private static byte[] filePart(String contentType, byte[] body) {
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"File\"")) {
                return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw new IllegalArgumentException("no File part");
    }

    private static boolean isZip(byte[] file) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            return zip.getNextEntry() != null;
        } catch (IOException e) {
            return false;
        }
    }
}
