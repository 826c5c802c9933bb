// A stand-in for the app's server (login, patient, therapist, schedules), on the JDK alone. It
// answers the four requests the app sends from a data file (AppServer.properties beside it), on
// 127.0.0.1. Start: java stubs/server/AppServer.java stubs/server/AppServer.properties 8080
// Tests start it in-process with AppServer.start(dataFile, 0) on a free port.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args[0], Integer.parseInt(args[1]));
        System.out.println("App server on http://127.0.0.1:" + server.getAddress().getPort() + ", data " + args[0]);
    }

    /** Starts on 127.0.0.1 and the port given (0: a free one); each request reads the data file. */
    public static HttpServer start(final String dataFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String[] reply;
                try {
                    Properties data = new Properties();
                    try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
                        data.load(in);
                    }
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    reply = answer(data, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                            exchange.getRequestHeaders().getFirst("Authorization"), body);
                } catch (Exception e) {
                    System.err.println("AppServer: " + e);
                    reply = new String[]{"500", "{}"};
                }
                byte[] out = reply[1].getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(Integer.parseInt(reply[0]), out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** The status code and JSON body for a request; 500 when the token does not verify. */
    static String[] answer(Properties data, String request, String authorization, String body) throws Exception {
        String name = user(data, authorization);
        if (name == null) return new String[]{"500", "{}"};
        // user.<name>=<is_patient>,<therapist id>,<password>
        String[] user = data.getProperty("user." + name).split(",", 3);
        switch (request) {
            case "GET /hoop_api/login":
                return new String[]{"200", "{\"is_patient\":" + Boolean.parseBoolean(user[0].trim()) + "}"};
            case "GET /hoop_api/patient":
                return new String[]{"200", "{\"data\":{\"therapist\":" + Integer.parseInt(user[1].trim()) + "}}"};
            case "POST /hoop_api/therapist":
                Matcher id = Pattern.compile("\"id\"\\s*:\\s*(-?\\d+)").matcher(body);
                // therapist.<id>=<name>,<lastname>,<email>
                String therapist = id.find() ? data.getProperty("therapist." + Integer.parseInt(id.group(1))) : null;
                if (therapist == null) return new String[]{"404", "{}"};
                String[] t = therapist.split(",", 3);
                return new String[]{"200", "{\"name\":" + quote(t[0].trim()) + ",\"lastname\":" + quote(t[1].trim())
                        + ",\"email\":" + quote(t[2].trim()) + "}"};
            case "GET /app_api/schedules":
                // schedule.<name>=<exercise> <bpm> <duration>, ...
                StringBuilder list = new StringBuilder();
                for (String item : data.getProperty("schedule." + name, "").split(",")) {
                    String[] e = item.trim().split("\\s+");
                    if (e.length < 3) continue;
                    list.append(list.length() > 0 ? "," : "").append("{\"exercise\":").append(quote(e[0]))
                            .append(",\"bpm\":").append(Integer.parseInt(e[1]))
                            .append(",\"duration\":").append(Integer.parseInt(e[2])).append("}");
                }
                return new String[]{"200", "{\"data\":[" + list + "]}"};
            default:
                return new String[]{"404", "{}"};
        }
    }

    /**
     * The user whose token comes: "Bearer <JWT>", signed HS256 with the data file's key, whose
     * claims username and pass match a user. null when it does not verify.
     */
    static String user(Properties data, String authorization) throws Exception {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String[] jwt = authorization.substring(7).split("\\.", -1);
        if (jwt.length != 3) return null;
        Base64.Decoder base64 = Base64.getUrlDecoder();
        if (!"HS256".equals(text(new String(base64.decode(jwt[0]), StandardCharsets.UTF_8), "alg"))) return null;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(data.getProperty("key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] signature = mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(signature, base64.decode(jwt[2]))) return null;
        String claims = new String(base64.decode(jwt[1]), StandardCharsets.UTF_8);
        String name = text(claims, "username");
        String[] user = data.getProperty("user." + name, "").split(",", 3);
        return name != null && user.length == 3 && user[2].equals(text(claims, "pass")) ? name : null;
    }

    /** The string value of a name in a flat JSON object, unescaped; null when it has none. */
    static String text(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuffer out = new StringBuffer();
        while (escape.find()) {
            String c = escape.group(1);
            int plain = "btnfr".indexOf(c);
            char r = c.length() > 1 ? (char) Integer.parseInt(c.substring(1), 16)
                    : plain >= 0 ? "\b\t\n\f\r".charAt(plain) : c.charAt(0);
            escape.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(r)));
        }
        escape.appendTail(out);
        return out.toString();
    }

    /** A JSON string. */
    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
