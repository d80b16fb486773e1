package com.xiaomi.adc;

import android.app.Activity;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Requests to the order server. A request is a form of plain fields followed by p (those fields
 * AES-encrypted, Base64, URL-encoded, as XmLogin sends them) and sign (the Base64 HMAC-SHA1 of
 * p's Base64 text, keyed by appKey). A response is Base64 text of the AES-encrypted JSON
 * {"code":200,"data":{...}}.
 * Error codes: 103000 unreadable response, 103003 bad buy info or order id, 103004 no signed-in
 * account, 103005 server code other than 200 (the code is the sub code), 103006 no pay info
 * (no response or an HTTP error).
 */
public final class OrderHelper {
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Set by MiAdc before each order.
     */
    static Long appId;
    static Long appKey;

    /**
     * The createTUnifiedOrder body for the signed-in account.
     */
    static AdcResult<String> buildOrderParams(Activity activity, MiBuyInfo buyInfo) {
        if (buyInfo == null || TextUtils.isEmpty(buyInfo.getCpOrderId())
                || TextUtils.isEmpty(buyInfo.getProductCode()) || buyInfo.getCount() < 1) {
            return new AdcResult<String>(new MiAdcError(103003, "bad buy info"));
        }
        UpdateCache cache = UpdateCache.getInstance();
        if (cache.localInfo == null || cache.serviceConfig == null) {
            return new AdcResult<String>(new MiAdcError(103004, "no signed-in account"));
        }
        return new AdcResult<String>(seal("devAppId=" + appId
                + "&fuid=" + cache.localInfo.fuid
                + "&serviceToken=" + cache.serviceConfig.serviceToken
                + "&cpOrderId=" + buyInfo.getCpOrderId()
                + "&productCode=" + buyInfo.getProductCode()
                + "&count=" + buyInfo.getCount()
                + "&packageName=" + activity.getPackageName()
                + "&sdkVersion=MIO_SDK_ADC_1.5.8"));
    }

    /**
     * The inner JSON text ("data") of a response from apiPath.
     */
    static AdcResult<String> parseResponse(byte[] body, String apiPath) {
        JSONObject json;
        try {
            byte[] data = AesCipher.decrypt(Base64Codec.decode(new String(body, "UTF-8")),
                    AdcConstants.AES_KEY.getBytes());
            json = new JSONObject(new String(data, "UTF-8"));
        } catch (Exception e) {
            AdcLogger.error("MiAdc", apiPath + " unreadable response");
            return new AdcResult<String>(new MiAdcError(103000, apiPath + " unreadable response"));
        }
        int code = json.optInt("code", -1);
        if (code != 200) {
            return new AdcResult<String>(new MiAdcError(103005, code, apiPath + " " + json.optString("msg")));
        }
        return new AdcResult<String>(json.optString("data"));
    }

    /**
     * Asks the order server how to pay the order with payType ("ALIPAY" or "WXMWEB"). Blocks: call
     * it off the UI thread.
     */
    static AdcResult<PayInfo> getPayInfo(Activity activity, MiAdcOrder order, String payType) {
        String path = "/order-manager/order/v1/getPayInfo";
        String body = seal("devAppId=" + appId + "&orderId=" + order.orderId
                + "&nonceStr=" + order.nonceStr + "&payType=" + payType);
        HttpResponse response = new HttpClient().execute(HttpRequest.create(Config.getOrderHost() + path,
                HttpRequest.Method.POST, body.getBytes(), null, true));
        if (response == null || response.statusCode != 200) {
            int status = response == null ? 0 : response.statusCode;
            return new AdcResult<PayInfo>(new MiAdcError(103006, status, "get pay info failed " + status));
        }
        AdcResult<String> data = parseResponse(response.body, path);
        if (data.hasError()) {
            return new AdcResult<PayInfo>(data.error);
        }
        try {
            JSONObject json = new JSONObject(data.data);
            PayInfo info = new PayInfo();
            info.orderInfo = json.optString("orderInfo");
            info.redirectUrl = json.optString("redirectUrl");
            info.baseUrl = json.optString("baseUrl");
            return new AdcResult<PayInfo>(info);
        } catch (Exception e) {
            return new AdcResult<PayInfo>(new MiAdcError(103000, path + " " + data.data));
        }
    }

    /**
     * The queryReceiptStatus body for orderId.
     */
    static AdcResult<String> getTransactionData(Activity activity, String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            return new AdcResult<String>(new MiAdcError(103003, "no order id"));
        }
        return new AdcResult<String>(seal("devAppId=" + appId + "&orderId=" + orderId));
    }

    /**
     * params, then p and sign. If encryption fails, p and sign are left out and the server refuses
     * the request.
     */
    private static String seal(String params) {
        try {
            String p = Base64Codec.encode(AesCipher.encrypt(params, AdcConstants.AES_KEY.getBytes()));
            String sign = HmacSha1Util.hmacSha1Quiet(p.getBytes(), String.valueOf(appKey));
            return params + "&p=" + URLEncoder.encode(p, "UTF-8") + "&sign=" + URLEncoder.encode(sign, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return params;
        }
    }
}
