/*
 * Stand-in for the Modrinth CDN, which no machine here reaches: an HTTPS server on this machine that
 * serves the files of a folder by their URL path (/data/...) and answers 404 to anything else. Its
 * key and certificate for cdn.modrinth.com are in stubs/cdn.p12, which serves as the trust store too;
 * stubs/hosts sends cdn.modrinth.com to 127.0.0.1. From the project folder:
 *
 *     java stubs/ModrinthCdn.java <folder> <port>
 */
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class ModrinthCdn {
    static final Path KEYSTORE = Path.of("stubs/cdn.p12");
    static final char[] PASSWORD = "changeit".toCharArray();

    private ModrinthCdn() {
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on port " + server.getAddress().getPort());
    }

    /** Serves folder/data/... under /data/... on the loopback address; port 0 takes a free one. */
    public static HttpsServer start(Path folder, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(KEYSTORE)) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        Path root = folder.toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(root.resolve("data")) && Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream output = exchange.getResponseBody()) {
                    Files.copy(file, output);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
