// Stand-in for Discord's webhook API, not the real thing: an HTTPS server on 127.0.0.1:443 that
// takes webhook posts, prints them and keeps them, so nothing is ever sent off this machine.
package discord;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DiscordStandIn {
    /** A webhook message received: the path it was posted to and its JSON body. */
    public record Message(String path, String body) {}

    /**
     * Any numeric id with any token of these characters is accepted here, whereas Discord answers
     * only for a webhook that exists, with its own token.
     */
    private static final Pattern WEBHOOK_PATH = Pattern.compile("/api/webhooks/\\d+/[A-Za-z0-9_-]+");

    private final List<Message> received = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    /**
     * Listens on 127.0.0.1:443 with the key store that javax.net.ssl.trustStore names, the one the
     * mod's JVM trusts; keytool makes it, for discord.com and its other hosts, when it is absent.
     */
    public DiscordStandIn() throws IOException, GeneralSecurityException, InterruptedException {
        Path keyStore = Path.of(System.getProperty("javax.net.ssl.trustStore"));
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        if (!Files.exists(keyStore)) makeKeyStore(keyStore, password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keyStore.toFile(), password.toCharArray()), password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    private static void makeKeyStore(Path keyStore, String password) throws IOException, InterruptedException {
        Files.createDirectories(keyStore.toAbsolutePath().getParent());
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "discord", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=discord.com",
            "-ext", "SAN=dns:discord.com,dns:discordapp.com,dns:canary.discord.com,dns:ptb.discord.com,dns:localhost",
            "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", password)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool could not make " + keyStore);
    }

    /** 204 for a webhook post with embeds; 404 for another path; 400 for a body without embeds. */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        if (!WEBHOOK_PATH.matcher(path).matches()) {
            answer(exchange, 404, "{\"message\": \"Unknown Webhook\", \"code\": 10015}");
        } else if (!hasEmbeds(body)) {
            answer(exchange, 400, "{\"message\": \"Cannot send an empty message\", \"code\": 50006}");
        } else {
            received.add(new Message(path, body));
            System.out.println("[Discord stand-in] received " + path + " " + body);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        }
    }

    private static boolean hasEmbeds(String body) {
        try {
            JsonElement json = JsonParser.parseString(body);
            return json.isJsonObject() && json.getAsJsonObject().has("embeds") && json.getAsJsonObject().get("embeds").isJsonArray();
        } catch (JsonParseException e) {
            return false;
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The messages received so far, oldest first. */
    public List<Message> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new DiscordStandIn();
        System.out.println("[Discord stand-in] listening on https://127.0.0.1:443 for discord.com webhooks");
    }
}
