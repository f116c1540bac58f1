/*
 * Stand-in servers for local runs and tests: one HTTPS listener on 127.0.0.1 (port 443, or the first
 * argument) that answers for every host the app names, which a JVM hosts file points at this machine.
 *   /jyb/api.php                        sync server (SyncStub)
 *   /jyb/app/...                        update files (UpdateStub, over the folder stubs/update)
 *   /api/coding/v3/chat/completions     AI model service, Volcengine Ark style (AiStub)
 *   /chat/completions                   AI model service, DeepSeek style (AiStub)
 * The key store is made by stubs/run with keytool (alias "stub", password "changeit").
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stubs {
    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 443;
        String store = a.length > 1 ? a[1] : "stubs/target/stub.p12";
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/jyb/api.php", new SyncStub());
        s.createContext("/jyb/app/", new UpdateStub(Path.of("stubs/update")));
        AiStub ai = new AiStub();
        s.createContext("/api/coding/v3/chat/completions", ai);
        s.createContext("/chat/completions", ai);
        s.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        s.start();
        System.out.println("stubs listening on 127.0.0.1:" + port);
    }
}
