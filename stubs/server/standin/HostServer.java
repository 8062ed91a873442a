/*
 * Stand-in for the two outside servers the app talks to, which cannot be had here: the auth server
 * behind TimeclockActivity.ASCAR_HOST (/wap2gpsauth/index.php) and the drivers' hosts that take the
 * GPS fixes (/wap2gps/addgpsfix.php). Drivers come from stubs/drivers.txt, a line each: the phone
 * number, then its hosts. It speaks HTTPS with the key in the JVM's javax.net.ssl.keyStore (the
 * build makes target/standin.p12). Start it alone from the project folder (port 443):
 *   java -Djavax.net.ssl.keyStore=target/standin.p12 -Djavax.net.ssl.keyStorePassword=standin stubs/server/standin/HostServer.java
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.SSLContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostServer {
    private final Map<String, List<String>> drivers = new HashMap<>();
    private final List<Map<String, String>> fixes = new CopyOnWriteArrayList<>();
    private HttpsServer server;

    public HostServer(Path driversFile) throws IOException {
        for (String line : Files.readAllLines(driversFile)) {
            String[] words = line.trim().split("\\s+");
            if (words.length > 1) {
                drivers.put(words[0], Arrays.asList(words).subList(1, words.length));
            }
        }
    }

    public void start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/wap2gpsauth/index.php", this::authenticate);
        server.createContext("/wap2gps/addgpsfix.php", this::addFix);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // Each fix received: its Host header and form fields
    public List<Map<String, String>> fixes() {
        return fixes;
    }

    private void authenticate(HttpExchange exchange) throws IOException {
        List<String> hosts = drivers.get(readForm(exchange).get("phonenumber"));
        StringBuilder answer = new StringBuilder();
        if (hosts == null) {
            answer.append("<response>UNKNOWN</response>");
        } else {
            answer.append("<response>OK</response><servers>").append(hosts.size()).append("</servers>");
            for (int i = 1; i <= hosts.size(); i++) {
                answer.append("<server" + i + ">").append(hosts.get(i - 1)).append("</server" + i + ">");
            }
        }
        respond(exchange, 200, answer.toString());
    }

    private void addFix(HttpExchange exchange) throws IOException {
        Map<String, String> fix = readForm(exchange);
        fix.put("Host", exchange.getRequestHeaders().getFirst("Host"));
        fixes.add(fix);
        System.out.println("fix " + fix);
        if (drivers.containsKey(fix.get("phonenumber"))) {
            respond(exchange, 200, "OK");
        } else {
            respond(exchange, 403, "Unknown phone number");
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        new HostServer(Paths.get("stubs/drivers.txt")).start(443);
        System.out.println("Stand-in server on port 443");
    }
}
