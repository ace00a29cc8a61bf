// Stand-in for Google's OAuth 2.0 token endpoint (POST https://www.googleapis.com/oauth2/v4/token),
// which the app's Google sign-in calls at that fixed address to exchange the sign-in's server auth
// code for an access token. It is reached through the JVM's https proxy: an HTTP proxy on
// 127.0.0.1 (proxyPort()) that takes a CONNECT for that one host and tunnels it to an HTTPS server
// of its own, with a certificate made at start for that host; trustStore() holds the certificate
// for the run to trust (javax.net.ssl.trustStore). A CONNECT for any other host is refused at once.
// signIn(email) is the Google account's part of a sign-in: it hands out a server auth code, which
// the sign-in result carries (GoogleSignIn.EXTRA_SERVER_AUTH_CODE). The endpoint answers an
// authorization_code grant for a code it handed out, once, with a JSON access_token that the news
// server's Google sign-in then accepts for the account's e-mail; any other code gets 400
// invalid_grant. requests() tells what it was asked.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GoogleTokenServer {
    public static final String HOST = "www.googleapis.com";
    public static final String TRUST_STORE_PASSWORD = "stand-in";

    private final NewsServer news;
    private final Map<String, String> codes = new HashMap<>(); // server auth code -> e-mail, until exchanged
    private final List<String> requests = new ArrayList<>();
    private HttpsServer https;
    private ServerSocket proxy;
    private File trustStore;

    public GoogleTokenServer(NewsServer news) {
        this.news = news;
    }

    public GoogleTokenServer start() throws IOException, GeneralSecurityException {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
        HandshakeCertificates tls = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls.sslContext()));
        https.createContext("/oauth2/v4/token", this::token);
        https.start();

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry(HOST, certificate.certificate());
        trustStore = File.createTempFile("stand-in-trust", ".p12");
        trustStore.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            store.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }

        proxy = new ServerSocket(0, 50, loopback);
        Thread acceptor = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "token-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        https.stop(0);
    }

    /** The port of the https proxy (https.proxyPort). */
    public int proxyPort() {
        return proxy.getLocalPort();
    }

    /** A PKCS12 trust store (password TRUST_STORE_PASSWORD) holding the endpoint's certificate. */
    public File trustStore() {
        return trustStore;
    }

    /** The account's sign-in: a new server auth code for the e-mail. */
    public synchronized String signIn(String email) {
        String code = "4/" + UUID.randomUUID();
        codes.put(code, email);
        return code;
    }

    /** "<code> <status>" of every token request, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private static Thread daemon(Runnable run) {
        Thread t = new Thread(run, "token-tunnel");
        t.setDaemon(true);
        return t;
    }

    /** One proxy connection: a CONNECT for HOST is tunnelled to the HTTPS server, anything else refused. */
    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String request = head(in);
            if (!request.startsWith("CONNECT " + HOST + ":443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread back = daemon(() -> copy(upstream, c));
                back.start();
                copy(c, upstream);
                back.join();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /** The request line and headers, up to the empty line; no byte after it is read. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String s = head.toString(StandardCharsets.ISO_8859_1);
            if (s.endsWith("\r\n\r\n")) {
                return s;
            }
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String email;
        synchronized (this) {
            // Google's endpoint also checks client_id, client_secret and redirect_uri, and also
            // takes other grants such as refresh_token; here only grant_type, code and the POST
            // method decide, and any other grant gets invalid_grant.
            email = exchange.getRequestMethod().equals("POST") && "authorization_code".equals(form.get("grant_type"))
                    ? codes.remove(form.get("code")) : null;
            requests.add(form.get("code") + " " + (email == null ? 400 : 200));
        }
        JSONObject answer = new JSONObject();
        int status = 400;
        try {
            if (email == null) {
                answer.put("error", "invalid_grant");
            } else {
                String accessToken = "ya29." + UUID.randomUUID();
                news.acceptProviderToken("google", accessToken, email);
                // Google's answer to this grant also carries scope, and an id_token when openid
                // was asked for; this one has only access_token, token_type and expires_in.
                answer.put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", 3599);
                status = 200;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
