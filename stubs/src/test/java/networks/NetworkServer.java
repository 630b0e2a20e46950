/*
 * Stand-in for the servers of Twitter, LinkedIn and App.net, sign-in and API, which can't be
 * reached here. It listens on loopback, and java.net.URL sends every https URL to it as
 * http://127.0.0.1:PORT/HOST/PATH?QUERY, so that the app's URLs and scribe's stay as written.
 * Sign-in approves every request: OAuth 1.0a for Twitter and LinkedIn, OAuth 2 for App.net, the
 * user being the one named in the sign-in page's "user" parameter or a new one. The API answers
 * the account a token belongs to and takes posts as each network does, refusing an unknown
 * token, an empty text and a text over the network's limit; it records each post it takes.
 * Tests start it with NetworkServer.start() and stop it with stop().
 */
package networks;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request runs through handle, which shares one lock with addAccount, so the token, grant and
 * account-id maps change one request at a time. In handle, the path picks both the network and the
 * step, and the Authorization header, or App.net's access_token query, names the account. A
 * sign-in grant is removed once it is traded for an access token. java.net.URL accepts a stream
 * handler factory only once per JVM, so start installs it only on its first call, and each
 * connection then reads the current port from the system property. Unlike the real Twitter and
 * LinkedIn, this stub never checks oauth_signature or a token secret.
 */
public class NetworkServer {
    private static final String PORT = "networks.port";

    // A post that a network took.
    public static class Post {
        public final String network, account, text, lat, lon;
        public final int photoSize;

        Post(String network, String account, Map<String, String> fields) {
            this.network = network;
            this.account = account;
            text = first(fields, "status", "comment", "text");
            lat = first(fields, "lat", "latitude");
            lon = first(fields, "long", "longitude");
            String photo = first(fields, "media[]", "photo");
            photoSize = photo == null ? 0 : Integer.parseInt(photo);
        }
    }

    public final List<Post> posts = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    // Access token: network, account id, user, secret.
    private final Map<String, String[]> tokens = new HashMap<>();
    // Request token or code: callback, verifier, user.
    private final Map<String, String[]> grants = new HashMap<>();
    private final Map<String, String> accountIds = new HashMap<>();

    private NetworkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    public static NetworkServer start() throws IOException {
        NetworkServer networks = new NetworkServer();
        if (System.getProperty(PORT) == null) {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty(PORT) + "/" + url.getHost() + url.getFile()).openConnection();
                }
            });
        }
        System.setProperty(PORT, Integer.toString(networks.server.getAddress().getPort()));
        return networks;
    }

    public void stop() {
        server.stop(0);
    }

    // Makes the user's account on the network and a token for it: account id, token, secret.
    public synchronized String[] addAccount(String network, String user) {
        String id = accountIds.computeIfAbsent(network + "/" + user, key -> Integer.toString(1000 + accountIds.size()));
        String token = fresh();
        String secret = fresh();
        tokens.put(token, new String[]{network, id, user, secret});
        return new String[]{id, token, secret};
    }

    private static String fresh() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String first(Map<String, String> fields, String... names) {
        for (String name : names) {
            if (fields.containsKey(name)) {
                return fields.get(name);
            }
        }
        return null;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
        }
        return fields;
    }

    // A form or multipart body's fields; a file part gives its size.
    private static Map<String, String> body(String contentType, byte[] body) {
        String text = new String(body, ISO_8859_1);
        if (contentType == null || !contentType.startsWith("multipart/")) {
            return form(text);
        }
        Map<String, String> fields = new HashMap<>();
        for (String part : text.split(Pattern.quote("--" + contentType.replaceAll(".*boundary=", "")))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split >= 0 && name.find()) {
                String value = part.substring(split + 4, part.length() - 2);
                fields.put(name.group(1), part.substring(0, split).contains("filename=")
                        ? Integer.toString(value.length()) : new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        }
        return fields;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Map<String, String> oauth = new HashMap<>();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher header = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization == null ? "" : authorization);
        while (header.find()) {
            oauth.put(header.group(1), URLDecoder.decode(header.group(2), UTF_8));
        }
        Map<String, String> fields = body(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
        String network = path.contains("twitter") ? "Twitter" : path.contains("linkedin") ? "LinkedIn" : "App.net";
        String[] account = tokens.get(network.equals("App.net") ? query.get("access_token") : oauth.get("oauth_token"));
        if (account != null && !account[0].equals(network)) {
            account = null;
        }
        int status = 200;
        String answer;

        if (path.endsWith("request_token") || path.endsWith("requestToken")) {
            String token = fresh();
            grants.put(token, new String[]{oauth.get("oauth_callback"), fresh(), null});
            answer = "oauth_token=" + token + "&oauth_token_secret=" + fresh() + "&oauth_callback_confirmed=true";
        } else if (path.endsWith("/authorize") || path.endsWith("/authenticate")) {
            // The sign-in page approves at once and sends the user back to the app's callback.
            String user = query.getOrDefault("user", "user" + (tokens.size() + grants.size()));
            String location;
            if (query.containsKey("oauth_token") && grants.containsKey(query.get("oauth_token"))) {
                String[] grant = grants.get(query.get("oauth_token"));
                grant[2] = user;
                location = grant[0] + "?oauth_token=" + query.get("oauth_token") + "&oauth_verifier=" + grant[1];
            } else {
                String code = fresh();
                grants.put(code, new String[]{null, null, user});
                location = query.get("redirect_uri") + "?code=" + code;
            }
            exchange.getResponseHeaders().set("Location", location);
            status = 302;
            answer = "";
        } else if (path.endsWith("access_token") || path.endsWith("accessToken")) {
            String[] grant = grants.remove(network.equals("App.net") ? query.get("code") : oauth.get("oauth_token"));
            if (grant == null || (grant[1] != null && !grant[1].equals(oauth.get("oauth_verifier")))) {
                status = 401;
                answer = "oauth_problem=token_rejected";
            } else {
                String[] access = addAccount(network, grant[2]);
                answer = network.equals("App.net") ? new JSONObject().put("access_token", access[1]).toString()
                        : "oauth_token=" + access[1] + "&oauth_token_secret=" + access[2];
            }
        } else {
            String text = first(fields, "status", "comment", "text");
            int limit = network.equals("Twitter") ? (first(fields, "media[]") != null ? 140 - 23 : 140)
                    : network.equals("LinkedIn") ? 700 : 256;
            String error = account == null ? "Invalid or expired token."
                    : (!exchange.getRequestMethod().equals("POST")) ? null
                    : (text == null || text.isEmpty()) ? "Missing text."
                    : text.length() > limit ? "Text is over " + limit + " characters." : null;
            if (error != null) {
                status = account == null ? 401 : 403;
                answer = (network.equals("Twitter") ? new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", error)))
                        : network.equals("LinkedIn") ? new JSONObject().put("errorCode", 0).put("message", error).put("status", status)
                        : new JSONObject().put("meta", new JSONObject().put("code", status).put("error_message", error))).toString();
            } else if (exchange.getRequestMethod().equals("GET")) {
                // The account that the token belongs to.
                String[] names = (account[2] + " ").split(" ", 2);
                answer = network.equals("Twitter") ? new JSONObject().put("id", Long.parseLong(account[1])).put("screen_name", account[2]).toString()
                        : network.equals("LinkedIn") ? new JSONObject().put("id", account[1]).put("firstName", names[0]).put("lastName", names[1].trim()).toString()
                        : new JSONObject().put("meta", new JSONObject().put("code", 200))
                                .put("data", new JSONObject().put("id", account[1]).put("username", account[2])).toString();
            } else {
                posts.add(new Post(network, account[1], fields));
                String id = Integer.toString(posts.size());
                answer = (network.equals("Twitter") ? new JSONObject().put("id", Long.parseLong(id)).put("text", text)
                        : network.equals("LinkedIn") ? new JSONObject().put("updateKey", "UPDATE-" + id)
                        : new JSONObject().put("meta", new JSONObject().put("code", 200)).put("data", new JSONObject().put("id", id).put("text", text))).toString();
            }
        }
        byte[] bytes = answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
