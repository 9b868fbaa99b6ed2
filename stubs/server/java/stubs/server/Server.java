package stubs.server;

// Stands in for the app's backend: the REST hosts (api.sportsapp.example, api.sports.example,
// api.service.example, api.stickershop.example, api.huddle.example, able.valdedex.com), the version
// file on cdn.appinfo.example, and the server side of the chat network's delivery (/pubsub).
// One JDK server answers them all on 127.0.0.1: HTTPS on 443, plain HTTP on 80.
// The keystore stubs/server/keystore.jks was made with:
//   keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 36500 -dname CN=api.huddle.example
//     -ext san=dns:api.sportsapp.example,dns:api.sports.example,dns:api.service.example,dns:api.stickershop.example,dns:api.huddle.example,dns:able.valdedex.com,dns:cdn.appinfo.example
//     -keystore stubs/server/keystore.jks -storetype JKS -storepass changeit -keypass changeit
// Clients run with -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/server/keystore.jks
// -Djavax.net.ssl.trustStorePassword=changeit. The folder holding stubs/ is the working directory,
// or is given with -Dstubs.dir=<path to stubs>.

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server
{
    static final ObjectMapper M = new ObjectMapper();
    static final String PASSWORD = "changeit";
    private static Server running;

    private final Backend backend;

    private Server(Backend backend)
    {
        this.backend = backend;
    }

    /** Starts the server in this JVM once; later calls return the running one. */
    public static synchronized Server start()
    {
        if (running != null) return running;
        try
        {
            File dir = new File(System.getProperty("stubs.dir", "stubs"));
            Backend backend = new Backend(dir);
            Server server = new Server(backend);
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(new File(dir, "server/keystore.jks")))
            {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            for (HttpServer s : new HttpServer[]{https, http})
            {
                s.createContext("/", server::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
            }
            // Started from a daemon thread so that the servers' own threads are daemons too and
            // never keep a test JVM alive.
            Thread starter = new Thread(() -> { https.start(); http.start(); });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty("stubs.server.running", "true");
            System.out.println("[server] listening on 127.0.0.1:443 (https) and 127.0.0.1:80 (http)");
            running = server;
        }
        catch (BindException e)
        {
            // Another class loader of this JVM (a second test sandbox) already serves the ports.
            if (System.getProperty("stubs.server.running") == null) throw new IllegalStateException(e);
            running = new Server(null);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        return running;
    }

    public static void main(String[] args) throws InterruptedException
    {
        start();
        Thread.currentThread().join();
    }

    /** The last login code made for a phone number (null if none is pending). */
    public String code(String phone)
    {
        if (backend == null) return null;
        synchronized (backend)
        {
            return backend.codes.get(phone);
        }
    }

    private void handle(HttpExchange x) throws IOException
    {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] out;
        try
        {
            Req r = new Req(x);
            Object data = backend.dispatch(r);
            if (data instanceof Raw)
            {
                type = ((Raw) data).type;
                out = ((Raw) data).bytes;
            }
            else
            {
                out = M.writeValueAsBytes(M.createObjectNode().set("data", M.valueToTree(data)));
            }
        }
        catch (Http e)
        {
            status = e.status;
            out = M.writeValueAsBytes(M.createObjectNode().put("message", e.getMessage()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            status = 500;
            out = M.writeValueAsBytes(M.createObjectNode().put("message", String.valueOf(e)));
        }
        if (status >= 400)
        {
            System.out.println("[server] " + x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host")
                    + x.getRequestURI() + " -> " + status + " " + new String(out, "UTF-8"));
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = x.getResponseBody())
        {
            os.write(out);
        }
    }

    /** An error answer: status and the text put in {"message": ...}. */
    static final class Http extends RuntimeException
    {
        final int status;

        Http(int status, String message)
        {
            super(message);
            this.status = status;
        }
    }

    /** A response sent as is, without the {"data": ...} envelope. */
    static final class Raw
    {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes)
        {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** One request: method, decoded path, query values (repeated keys kept), headers and body. */
    static final class Req
    {
        final HttpExchange x;
        final String method, path;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final byte[] body;
        Matcher match;

        Req(HttpExchange x) throws IOException
        {
            this.x = x;
            method = x.getRequestMethod();
            path = x.getRequestURI().getPath();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null)
            {
                for (String pair : raw.split("&"))
                {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                    query.computeIfAbsent(k, key -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = x.getRequestBody())
            {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            }
            body = buf.toByteArray();
        }

        private static String decode(String s) throws UnsupportedEncodingException
        {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        }

        String g(int i)
        {
            return match.group(i);
        }

        String q(String k)
        {
            List<String> v = query.get(k);
            return v == null ? null : v.get(0);
        }

        List<String> qs(String k)
        {
            List<String> v = query.get(k);
            return v == null ? new ArrayList<>() : v;
        }

        int qi(String k, int def)
        {
            String v = q(k);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        }

        String header(String k)
        {
            return x.getRequestHeaders().getFirst(k);
        }

        JsonNode json() throws IOException
        {
            return body.length == 0 ? MissingNode.getInstance() : M.readTree(body);
        }
    }
}
