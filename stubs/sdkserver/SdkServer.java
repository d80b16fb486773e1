// Stand-in for the SDK's servers (init notice, sign-in, order, pay info, receipt query, log upload):
// one plain HTTP server on loopback, speaking the encoding that XmLogin builds and parses.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.adc.AdcConstants;
import com.xiaomi.adc.AesCipher;
import com.xiaomi.adc.Base64Codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SdkServer {

    /** The port of the manifest's miAdcServerHost setting. */
    public static final int PORT = 18089;
    private static HttpServer server;

    /** Starts the server once; later calls keep the running one. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        AccountApi.register(server);
        OrderApi.register(server);
        LogApi.register(server);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The request body. */
    public static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The form fields of a "k=v&..." body, values URL-decoded. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body(exchange), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** The fields that the form's p carries: Base64 of the AES-encrypted "k=v&..." text. */
    public static Map<String, String> sealed(Map<String, String> form) throws UnsupportedEncodingException {
        Map<String, String> fields = new HashMap<>();
        String p = form.get("p");
        if (p == null) {
            return fields;
        }
        byte[] plain = AesCipher.decrypt(Base64Codec.decode(p), AdcConstants.AES_KEY.getBytes());
        for (String pair : new String(plain, "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return fields;
    }

    /** A response body as XmLogin reads it: Base64 text of the AES-encrypted JSON. */
    public static String seal(JSONObject json) throws Exception {
        return Base64Codec.encode(AesCipher.encrypt(json.toString(), AdcConstants.AES_KEY.getBytes()));
    }

    public static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
