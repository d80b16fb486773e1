// Stand-in for the SDK's log-upload server: keeps every upload it receives and answers success,
// or the status a test sets.
package sdkserver;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.adc.log.LogNetExecutor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class LogApi {

    /** The uploads received, oldest first: the JSON bodies of UploadJsonListLogEntity. */
    public static final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
    /** The HTTP status answered; a test may set another to make uploads fail. */
    public static volatile int status = 200;

    static void register(HttpServer server) {
        server.createContext(LogNetExecutor.UPLOAD_PATH, exchange -> {
            try {
                uploads.add(new JSONObject(new String(SdkServer.body(exchange), "UTF-8")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            SdkServer.reply(exchange, status, "{\"code\":" + (status == 200 ? 0 : status) + "}");
        });
    }
}
