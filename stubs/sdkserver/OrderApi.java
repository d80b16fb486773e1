// Stand-in for the SDK's order server: creates orders, hands out pay info (Alipay's order string,
// the WeChat H5 pay page on this machine) and answers receipt queries. Billing answers unpaid: an
// order is paid only once a test adds it to paid.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderApi {

    /** The products on sale: code -> {name, price in cents}. */
    public static final Map<String, String[]> products = new ConcurrentHashMap<>();
    /** The pay channels a new order offers; a test may narrow it. */
    public static volatile String[] paymentList = {"WXMWEB", "ALIPAY"};
    private static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    /** The orders paid: empty, as nobody pays here; only a test adds to it. */
    public static final Set<String> paid = ConcurrentHashMap.newKeySet();
    private static final AtomicLong counter = new AtomicLong();

    static {
        products.put("gem_60", new String[]{"60钻石", "600"});
        products.put("gem_300", new String[]{"300钻石", "3000"});
    }

    static void register(HttpServer server) {
        String host = "http://127.0.0.1:" + SdkServer.PORT;
        server.createContext("/order-manager/order/v1/createTUnifiedOrder", exchange -> {
            Map<String, String> fields = fields(exchange);
            String[] product = products.get(fields.get("productCode"));
            if (fields.isEmpty() || isEmpty(fields.get("fuid")) || isEmpty(fields.get("serviceToken"))) {
                answer(exchange, 401, null);
            } else if (product == null) {
                answer(exchange, 404, null);
            } else {
                int count = Integer.parseInt(fields.get("count"));
                JSONObject order = new JSONObject();
                put(order, "orderId", "MI" + System.currentTimeMillis() + counter.incrementAndGet());
                put(order, "nonceStr", UUID.randomUUID().toString().replace("-", ""));
                put(order, "displayName", product[0]);
                put(order, "productName", count == 1 ? product[0] : product[0] + " x" + count);
                put(order, "feeValue", String.valueOf(Long.parseLong(product[1]) * count));
                put(order, "paymentList", new JSONArray(java.util.Arrays.asList(paymentList)));
                put(order, "gameName", fields.get("packageName"));
                put(order, "cpOrderId", fields.get("cpOrderId"));
                orders.put(order.optString("orderId"), order);
                answer(exchange, 200, order);
            }
        });
        server.createContext("/order-manager/order/v1/getPayInfo", exchange -> {
            Map<String, String> fields = fields(exchange);
            JSONObject order = orders.get(String.valueOf(fields.get("orderId")));
            JSONObject info = new JSONObject();
            if (order == null) {
                answer(exchange, 404, null);
            } else if ("ALIPAY".equals(fields.get("payType"))) {
                put(info, "orderInfo", "app_id=stand-in&out_trade_no=" + order.optString("orderId")
                        + "&total_amount=" + order.optLong("feeValue") / 100.0 + "&sign=stand-in");
                answer(exchange, 200, info);
            } else if ("WXMWEB".equals(fields.get("payType"))) {
                put(info, "redirectUrl", URLEncoder.encode(host + "/order-manager/wxpay/h5?orderId="
                        + order.optString("orderId"), "UTF-8"));
                put(info, "baseUrl", URLEncoder.encode(host, "UTF-8"));
                answer(exchange, 200, info);
            } else {
                answer(exchange, 400, null);
            }
        });
        // The WeChat H5 pay page: sends the browser on to the WeChat app.
        server.createContext("/order-manager/wxpay/h5", exchange -> {
            exchange.getResponseHeaders().add("Location", "weixin://wap/pay?" + exchange.getRequestURI().getRawQuery());
            SdkServer.reply(exchange, 302, "");
        });
        server.createContext("/order-manager/order/v1/queryReceiptStatus", exchange -> {
            String orderId = String.valueOf(fields(exchange).get("orderId"));
            if (!orders.containsKey(orderId)) {
                answer(exchange, 404, null);
            } else {
                JSONObject receipt = new JSONObject();
                put(receipt, "orderId", orderId);
                put(receipt, "tradeStatus", paid.contains(orderId) ? "TRADE_SUCCESS" : "WAIT_BUYER_PAY");
                answer(exchange, 200, receipt);
            }
        });
    }

    /** The fields that the request's p carries; empty when p is missing or unreadable. */
    private static Map<String, String> fields(HttpExchange exchange) throws java.io.IOException {
        return SdkServer.sealed(SdkServer.form(exchange));
    }

    /** {"code":code,"data":data}, sealed as the SDK reads it. */
    private static void answer(HttpExchange exchange, int code, JSONObject data) throws java.io.IOException {
        JSONObject json = new JSONObject();
        put(json, "code", code);
        put(json, "data", data);
        try {
            SdkServer.reply(exchange, 200, SdkServer.seal(json));
        } catch (Exception e) {
            SdkServer.reply(exchange, 500, "");
        }
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
