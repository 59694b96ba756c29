/*
 * Stand-in for the app's version server, which can't be had here. JDK only:
 *   java stubs/VersionServer.java PORT VERSION APK
 * answers the version check (/common/commonService.jws?version&&osType=Android, any method) with
 * VERSION and the address of APK, serves APK's bytes there, and answers 404 elsewhere.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class VersionServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String version = args[1];
        Path apk = Path.of(args[2]);
        String apkPath = "/" + apk.getFileName();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            exchange.getRequestBody().readAllBytes();
            if (path.equals("/common/commonService.jws") && "version&&osType=Android".equals(query)) {
                String json = "{\"error\":{\"err_code\":0,\"err_msg\":\"\"},\"obj\":{\"appVersion\":\"" + version
                        + "\",\"appPath\":\"http://127.0.0.1:" + port + apkPath + "\"}}";
                send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(apkPath)) {
                send(exchange, 200, Files.readAllBytes(apk));
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("version server on http://127.0.0.1:" + port + ": version " + version + ", " + apkPath);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
