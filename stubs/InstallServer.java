// Stand-in for the install server at SERVER_URL (https://install-server.example:8080/Rocket/install); run (after mvn test has made the key):
// java -Djavax.net.ssl.keyStore=target/install-server.p12 -Djavax.net.ssl.keyStorePassword=changeit stubs/InstallServer.java
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class InstallServer {
    private static final Pattern FIELD = Pattern.compile("\"([^\"]*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(8080), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/Rocket/install", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> fields = new LinkedHashMap<>();
            Matcher m = FIELD.matcher(body);
            while (m.find()) {
                fields.put(m.group(1), m.group(2));
            }
            System.out.println("install client_id=" + fields.get("client_id") + " referrer=" + fields.get("referrer"));
            byte[] answer = ("{\"status\":\"recorded\",\"client_id\":\"" + fields.get("client_id")
                    + "\",\"referrer\":\"" + fields.get("referrer") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("install server listening on port 8080");
    }
}
