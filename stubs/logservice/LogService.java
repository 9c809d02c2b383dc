/*
 * Serves HTTPS on the loopback with a PKCS12 key store, and handles each post under /putrecords/
 * in receive. handle turns any exception thrown there into 400, such as a missing
 * x-log-bodyrawsize header or an undecodable body. A null Content-MD5 also gives 400. Only a POST
 * whose path splits into four parts, as /putrecords/p/l does ("", putrecords, p, l), passes;
 * anything else gives 404. The signed string lists the x-log- headers sorted by lower-cased name
 * through a TreeMap. The Authorization check only requires the "LOG " prefix and an ending of ':'
 * plus the signature. Records are queued only after both checks pass.
 */
package logservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tapsdk.tapad.internal.tracker.experiment.entities.LogProto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.jpountz.lz4.LZ4Factory;

/**
 * Stand-in for the log service that TrackUploader posts to, whose server can't be had here: an
 * HTTPS server on the loopback that takes POST /putrecords/{project}/{logstore}, checks the body's
 * Content-MD5 and the "LOG id:signature" Authorization against the secret it was started with,
 * decompresses the LZ4 block, decodes the LogGroup, prints each record and keeps it in records.
 * Answers 200, 401 for a bad signature and 400 for a bad digest or body.
 */
public class LogService implements HttpHandler {

    /** Each record's contents, in arrival order, for a caller in the same JVM. */
    public final BlockingQueue<Map<String, String>> records = new LinkedBlockingQueue<>();

    private final String secret;
    private final HttpsServer server;

    public LogService(int port, String secret, String keyStorePath, char[] password) throws Exception {
        this.secret = secret;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/putrecords/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status;
        try {
            status = receive(exchange);
        } catch (Exception e) {
            System.out.println("log service: bad request: " + e);
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private int receive(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || path.split("/").length != 4) {
            return 404;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String md5 = hex(MessageDigest.getInstance("MD5").digest(body));
        if (!md5.equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-MD5"))) {
            System.out.println("log service: Content-MD5 does not match the body");
            return 400;
        }
        // The signed string: method, digest, content type, the x-log headers by name, the path.
        StringBuilder signed = new StringBuilder("POST\n").append(exchange.getRequestHeaders().getFirst("Content-MD5"))
                .append('\n').append(exchange.getRequestHeaders().getFirst("Content-Type")).append('\n');
        Map<String, String> logHeaders = new TreeMap<>();
        for (Map.Entry<String, java.util.List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String name = header.getKey().toLowerCase();
            if (name.startsWith("x-log-")) {
                logHeaders.put(name, header.getValue().get(0));
            }
        }
        for (Map.Entry<String, String> header : logHeaders.entrySet()) {
            signed.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        signed.append(path);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(signed.toString().getBytes(StandardCharsets.UTF_8)));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("LOG ") || !authorization.endsWith(":" + signature)) {
            System.out.println("log service: signature refused for " + authorization);
            return 401;
        }
        int rawSize = Integer.parseInt(logHeaders.get("x-log-bodyrawsize"));
        byte[] raw = LZ4Factory.fastestInstance().fastDecompressor().decompress(body, rawSize);
        LogProto.LogGroup group = LogProto.LogGroup.parseFrom(raw);
        for (LogProto.LogEntry entry : group.getLogsList()) {
            Map<String, String> record = new LinkedHashMap<>();
            StringBuilder line = new StringBuilder("log service: ").append(path).append(" topic ")
                    .append(group.getTopic()).append(" time ").append(entry.getTime());
            for (LogProto.Content content : entry.getContentsList()) {
                record.put(content.getKey(), content.getValue());
                line.append("\n  ").append(content.getKey()).append('=').append(content.getValue());
            }
            System.out.println(line);
            records.add(record);
        }
        return 200;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Arguments: the secret, then optionally the port (443), key store and its password. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        String keyStore = args.length > 2 ? args[2] : "target/log-service/server.p12";
        char[] password = (args.length > 3 ? args[3] : "changeit").toCharArray();
        new LogService(port, args[0], keyStore, password);
        System.out.println("log service: listening on 127.0.0.1:" + port);
    }
}
