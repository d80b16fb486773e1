// Stand-in for the SDK's account servers: the init request (answers the crash notice), the OAuth
// code exchange and the service token. Bodies are read and answered as XmLogin writes and reads them.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.adc.AdcConstants;
import com.xiaomi.adc.Base64Codec;
import com.xiaomi.adc.HmacSha1Util;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class AccountApi {

    /** The sealed fields of each init request received, oldest first. */
    public static final List<Map<String, String>> inits = new CopyOnWriteArrayList<>();
    /** Codes that the code exchange refuses as unknown; a test may add some. The empty code is always refused. */
    public static final Set<String> refusedCodes = ConcurrentHashMap.newKeySet();
    /** The token issued at the last sign-in of each fuid. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static volatile JSONObject notice = notice(0, "", "", "");

    /** Sets the crash notice that the init request answers; isInterception 1 blocks the game. */
    public static void setNotice(int isInterception, String title, String content, String url) {
        notice = notice(isInterception, title, content, url);
    }

    private static JSONObject notice(int isInterception, String title, String content, String url) {
        try {
            return new JSONObject().put("crashRetCode", isInterception == 1 ? 1 : 0).put("crashTitle", title)
                    .put("crashContent", content).put("crashContentUrl", url).put("isInterception", isInterception);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void register(HttpServer server) {
        // The init request carries only p, devAppId and sign, the HMAC-SHA1 of p keyed by the appKey inside p.
        server.createContext(AdcConstants.CRASH_NOTICE_PATH, exchange -> answer(exchange, () -> {
            Map<String, String> form = SdkServer.form(exchange);
            Map<String, String> fields = SdkServer.sealed(form);
            inits.add(fields);
            String sign = HmacSha1Util.hmacSha1Quiet(form.getOrDefault("p", "").getBytes(), fields.getOrDefault("appKey", ""));
            boolean signed = sign != null && sign.equals(form.get("sign"));
            return new JSONObject().put("retCode", signed ? 200 : 4003).put("crashNotice", notice);
        }));
        // Any other code signs in the account made from it: the same code gives the same account.
        server.createContext("/misdk/v2/oauth", exchange -> answer(exchange, () -> {
            String code = SdkServer.sealed(SdkServer.form(exchange)).getOrDefault("code", "");
            if (code.isEmpty() || refusedCodes.contains(code)) {
                return new JSONObject().put("code", 70016).put("msg", "unknown code");
            }
            long userId = 100000000L + (code.hashCode() & 0x7fffffff) % 900000000L;
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(String.valueOf(userId), token);
            return new JSONObject().put("code", 0).put("userId", userId).put("token", token).put("uid", userId + 1)
                    .put("mid", "mid" + userId).put("accountId", "acc" + userId).put("accountName", "mi_" + userId)
                    .put("nickname", "玩家" + userId % 10000);
        }));
        // A service token only for the token issued to that fuid; any other answers 7002.
        server.createContext("/migc-sdk-account/lite/getLoginAppAccount_v2", exchange -> answer(exchange, () -> {
            Map<String, String> fields = SdkServer.sealed(SdkServer.form(exchange));
            String fuid = fields.getOrDefault("fuid", "");
            if (!tokens.containsKey(fuid) || !tokens.get(fuid).equals(fields.get("toke"))) {
                return new JSONObject().put("code", 7002).put("msg", "invalid token");
            }
            JSONObject payload = new JSONObject().put("fuid", fuid).put("devAppId", fields.get("devAppId"))
                    .put("issued", System.currentTimeMillis());
            return new JSONObject().put("code", 200).put("serviceToken", Base64Codec.encode(payload.toString().getBytes("UTF-8")));
        }));
    }

    private interface Answer {
        JSONObject get() throws Exception;
    }

    private static void answer(HttpExchange exchange, Answer answer) throws IOException {
        try {
            SdkServer.reply(exchange, 200, SdkServer.seal(answer.get()));
        } catch (Exception e) {
            e.printStackTrace();
            SdkServer.reply(exchange, 500, String.valueOf(e));
        }
    }
}
