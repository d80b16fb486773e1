/*
 * Signs a user in to the xm account service and keeps the resulting session in UpdateCache,
 * SessionManager and an encrypted cache file. login reuses the cached LocalInfo when UpdateCache
 * is ready and otherwise exchanges the code through loginToXm. In both cases it then requests a
 * service token with getServiceToken before caching anything. Both requests POST a form body whose
 * plain parameters are followed by p, the same parameters AES-encrypted with AdcConstants.AES_KEY
 * and Base64-encoded. Both responses are Base64 text of AES ciphertext holding JSON. Each failure
 * maps to a MiAdcError code and makes login clear UpdateCache; the package-private signed-login
 * helpers build and parse a variant of this exchange and are not called from login.
 */
package com.xiaomi.adc;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
public final class XmLogin {
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Returns true only when a service token was obtained; every other path clears UpdateCache and
     * returns an error. Even with a ready cache, the service token is fetched again.
     */
    public static AdcResult<Boolean> login(Activity activity, Long appId, String code) {
        // login to xm account
        AdcLogger.debug("MiAdc", "loginToXm: " + appId);
        LocalInfo localInfo = null;
        MiAdcError miAdcError = null;

        if (UpdateCache.getInstance().isReady()) {
            localInfo = UpdateCache.getInstance().localInfo;
        } else if (TextUtils.isEmpty(code)) {
            // no cached login and no code to exchange
        } else {
            // Exchanges the code for account info; its error is kept and reported when no
            // LocalInfo results.
            AdcResult<LocalInfo> loginResult = loginToXm(appId, code);
            if (loginResult.hasError()) {
                miAdcError = loginResult.error;
            } else {
                localInfo = loginResult.data;
            }
        }

        if (localInfo != null) {
            // get service token
            AdcResult<ServiceConfig> serviceTokenResult = getServiceToken(activity,
                    localInfo.userId, appId, localInfo.token);
            // The token error replaces any earlier error and leads to the reset below.
            if (serviceTokenResult.hasError()) {
                miAdcError = serviceTokenResult.error;
            } else {
                // cache login status
                UpdateCache cache = UpdateCache.getInstance();
                ServiceConfig serviceConfig = serviceTokenResult.data;
                // The in-memory session is set before the file write, so it stays usable even if
                // persisting fails.
                cache.localInfo = localInfo;
                SessionManager.getInstance().account = localInfo;
                cache.serviceConfig = serviceConfig;
                // The parsed form of serviceToken is cached next to the raw ServiceConfig.
                cache.serviceTokenInfo = ServiceTokenParser.parse(serviceConfig.serviceToken);

                // persist login status to the cache file
                JSONObject object = new JSONObject();
                try {
                    object.put("oauth", localInfo.toJson());
                    object.put("serviceToken", serviceConfig.toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String content = object.toString();
                if (!TextUtils.isEmpty(content)) {
                    // getBytes() without a charset uses the platform default, which is UTF-8 on
                    // Android.
                    byte[] bytes = content.getBytes();
                    File file = cache.getCacheFile(activity);
                    FileOutputStream stream = null;
                    try {
                        String deviceId = DeviceInfo.getDeviceId(activity);
                        String encoded = Base64Codec.encode(bytes);
                        // The file holds the device id, the Base64 JSON and a trailing separator,
                        // encrypted as one block. A reader must split on the same separator. An
                        // exception while writing is only printed, and the login still reports
                        // success.
                        byte[] data = AesCipher.encrypt(
                                (deviceId + AdcConstants.SEPARATOR + encoded + AdcConstants.SEPARATOR).getBytes(),
                                AdcConstants.CACHE_KEY.getBytes());
                        stream = new FileOutputStream(file);
                        stream.write(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // Asserts are normally off on Android; if the file never opened,
                            // stream is null and close throws, which the empty catch absorbs.
                            assert stream != null;
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                return new AdcResult<Boolean>(true);
            }
        }

        // miAdcError is still null when neither loginToXm nor getServiceToken reported an error,
        // for example with no ready cache and an empty code.
        if (miAdcError == null) {
            miAdcError = new MiAdcError(102004, "code is empty");
        }

        // reset UpdateCache
        UpdateCache.getInstance().clear(activity);

        return new AdcResult<Boolean>(miAdcError);
    }

    //region get xm account

    private static AdcResult<LocalInfo> loginToXm(Long appId, String code) {
        // get XM account
        AdcLogger.debug("MiAdc", "loginToXm: "
                + Config.getBaseUrl() + "/misdk/v2/oauth");

        // build url
        HttpRequest loginRequest = HttpRequest.create(Config.getBaseUrl() + "/misdk/v2/oauth",
                HttpRequest.Method.POST,
                buildLoginRequest(appId, code).getBytes(),
                null,
                true);

        // send login request
        HttpClient httpClient = new HttpClient();
        // A null response becomes 102005, a non-200 status becomes 102006 carrying the status
        // code, and a body that fails to parse becomes 102007.
        HttpResponse loginResult = httpClient.execute(loginRequest);
        if (loginResult != null) {
            if (loginResult.statusCode == 200) {
                // parse LocalInfo from body
                LocalInfo info = parseLoginData(loginResult.body);

                if (info == null) {
                    return new AdcResult<LocalInfo>(new MiAdcError(102007,
                            102001));
                } else if (info.code != 0) {
                    return new AdcResult<LocalInfo>(new MiAdcError(102007,
                            info.code,
                            info.toString()));
                } else {
                    return new AdcResult<LocalInfo>(info);
                }
            } else {
                return new AdcResult<LocalInfo>(new MiAdcError(102006,
                        loginResult.statusCode,
                        "http get " + loginResult.statusCode));
            }
        } else {
            return new AdcResult<LocalInfo>(new MiAdcError(102005,
                    "oauth login return null"));
        }
    }

    private static String buildLoginRequest(Long appId, String code) {
        // build params
        StringBuilder params = new StringBuilder();
        params.append("accountType=4");
        // The code is appended without URL encoding.
        params.append("&code=" + code);
        params.append("&isSaveSt=true");
        params.append("&gameId=" + appId);
        params.append("&appid=2000202");

        byte[] key = AdcConstants.AES_KEY.getBytes();
        byte[] encryptData;
        try {
            // Encrypts exactly the five parameters above, so the server receives each field in
            // plain form and again inside p. If encryption fails, the exception is printed and the
            // body goes out without p.
            encryptData = AesCipher.encrypt(params.toString(), key);
            // to base64 string
            String ens = Base64Codec.encode(encryptData);
            // Base64 text can contain +, / and =, which a form body would misread, hence the URL
            // encoding.
            params.append("&p=" + URLEncoder.encode(ens, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        AdcLogger.debug("MiAdc", "getLoginRequestData");
        return params.toString();
    }

    private static LocalInfo parseLoginData(byte[] result) {
        try {
            // Reverses the request encoding: the body is Base64 text of AES ciphertext that holds
            // a JSON object.
            byte[] responseBytes = Base64Codec.decode(new String(result, "UTF-8"));

            byte[] data = AesCipher.decrypt(responseBytes, AdcConstants.AES_KEY.getBytes());

            String content = new String(data, "UTF-8");
            AdcLogger.debug("MiAdc", "parseLoginData");

            return LocalInfo.fromJson(new JSONObject(content));
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    //endregion

    //region get service token

    private static AdcResult<ServiceConfig> getServiceToken(Activity with, long fuid, long appId, String token) {
        String url = Config.getBaseUrl() + "/migc-sdk-account/lite/getLoginAppAccount_v2";
        AdcLogger.debug("MiAdc", "getServiceToken: " + url);

        HttpRequest tokenRequest = HttpRequest.create(url,
                HttpRequest.Method.POST,
                buildServiceTokenRequest(with, fuid, appId, token).getBytes(),
                null,
                true);

        // send service token request
        HttpClient httpClient = new HttpClient();
        HttpResponse tokenResult = httpClient.execute(tokenRequest);
        if (tokenResult != null) {
            // Unlike the login response, success here is signalled by info.code 200; 7002 gets its
            // own error 102011 and any other code becomes 102010.
            if (tokenResult.statusCode == 200) {
                // parse ServiceConfig from body
                ServiceConfig info = parseServiceTokenResult(tokenResult.body);

                if (info == null) {
                    return new AdcResult<ServiceConfig>(new MiAdcError(102010,
                            102001));
                } else if (info.code == 200) {
                    return new AdcResult<ServiceConfig>(info);
                } else if (info.code == 7002) {
                    return new AdcResult<ServiceConfig>(new MiAdcError(
                            102011, info.toString()));
                } else {
                    return new AdcResult<ServiceConfig>(new MiAdcError(102010,
                            info.code,
                            info.toString()));
                }
            } else {
                // A non-200 HTTP status maps to 102009 and a null response to 102008.
                return new AdcResult<ServiceConfig>(new MiAdcError(102009,
                        tokenResult.statusCode,
                        "http get " + tokenResult.statusCode));
            }
        } else {
            return new AdcResult<ServiceConfig>(new MiAdcError(102008,
                    "oauth login return null"));
        }
    }

    private static String buildServiceTokenRequest(Activity with, long fuid, long appId, String token) {
        // build params
        StringBuilder params = new StringBuilder();
        params.append("fuid=" + fuid);
        params.append("&toke=" + token);
        params.append("&devAppId=" + appId);
        params.append("&sdkVersion=MIO_SDK_ADC_1.5.8");
        params.append("&imei=" + DeviceInfo.getImei(with));
        params.append("&ua=" + DeviceInfo.getUserAgent(with));
        params.append("&imeiMd5=" + DeviceInfo.getImeiMd5(with));
        // channel and currentChannel carry the same cached value; firstChannel is the stored
        // preference, which may still be empty while the first save is queued.
        params.append("&channel=" + ChannelHelper.getChannel(with));
        params.append("&currentChannel=" + ChannelHelper.getChannel(with));
        params.append("&firstChannel=" + ChannelHelper.getPreference(with, "channel"));
        params.append("&oaid=" + DeviceInfo.getOaid(with));
        params.append("&needServiceToken=true");

        byte[] key = AdcConstants.AES_KEY.getBytes();
        byte[] encryptData;
        try {
            // Same scheme as the login body: the plain parameters are followed by p, their
            // encrypted copy.
            encryptData = AesCipher.encrypt(params.toString(), key);
            // to base64 string
            String ens = Base64Codec.encode(encryptData);
            params.append("&p=" + URLEncoder.encode(ens, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        AdcLogger.debug("MiAdc", "getServiceTokenRequestData");
        return params.toString();
    }

    private static ServiceConfig parseServiceTokenResult(byte[] result) {
        try {
            byte[] responseBytes = Base64Codec.decode(new String(result, "UTF-8"));

            byte[] data = AesCipher.decrypt(responseBytes, AdcConstants.AES_KEY.getBytes());

            String content = new String(data, "UTF-8");
            AdcLogger.debug("MiAdc", "parseServiceTokenResult");

            return ServiceConfig.fromJson(new JSONObject(content));
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    //endregion

    //region Signed Login

    static String buildSignedLoginRequest(Context context, Long appId, String packageName, String appKey) {
        StringBuilder params = new StringBuilder();
        params.append("devAppId=" + appId);
        params.append("&packageName=" + packageName);
        params.append("&appKey=" + appKey);
        params.append("&sdkVersion=MIO_SDK_ADC_1.5.8");
        params.append("&imei=" + com.xiaomi.adc.DeviceInfo.getImei(context));
        params.append("&ua=" + com.xiaomi.adc.DeviceInfo.getUserAgent(context));
        params.append("&imeiMd5=" + com.xiaomi.adc.DeviceInfo.getImeiMd5(context));
        params.append("&channel=" + com.xiaomi.adc.ChannelHelper.getChannel(context));
        params.append("&currentChannel=" + com.xiaomi.adc.ChannelHelper.getChannel(context));
        params.append("&firstChannel=" + com.xiaomi.adc.ChannelHelper.getPreference(context, "channel"));
        params.append("&oaid=" + com.xiaomi.adc.DeviceInfo.getOaid(context));
        params.append("&isMulti=1");

        byte[] key = AdcConstants.AES_KEY.getBytes();
        String ens = "";
        try {
            // Unlike the other builders, the returned string drops the plain parameters and starts
            // with "&p=": it carries only p, devAppId and sign.
            byte[] encryptData = AesCipher.encrypt(params.toString(), key);
            // to base64 string
            ens = Base64Codec.encode(encryptData);
            String signKey;
            if (appKey == null) {
                signKey = "";
            } else {
                signKey = appKey;
            }
            // The signature is HMAC-SHA1 over the Base64 text before URL encoding, keyed by
            // appKey, with a null appKey replaced by an empty key.
            String sign = HmacSha1Util.hmacSha1Quiet(ens.getBytes(), signKey);
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("&p=");
            stringBuffer.append(URLEncoder.encode(ens, "UTF-8"));
            stringBuffer.append("&devAppId=" + appId);
            stringBuffer.append("&sign=" + URLEncoder.encode(sign, "UTF-8"));

            // The full request, including the sign, is written to the debug log.
            AdcLogger.debug("MiAdc", "getLoginRequestData: " + stringBuffer.toString());


            return stringBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure while encrypting, signing or encoding yields an empty request string.
        return "";
    }

    static SdkInitResponse parseAppServiceToken(byte[] result) {
        try {
            // Decodes like parseServiceTokenResult but builds an SdkInitResponse; null means the
            // body could not be decoded or parsed.
            byte[] responseBytes = Base64Codec.decode(new String(result, "UTF-8"));

            byte[] data = AesCipher.decrypt(responseBytes, AdcConstants.AES_KEY.getBytes());

            String content = new String(data, "UTF-8");
            AdcLogger.debug("MiAdc", "parseServiceTokenResult");

            return SdkInitResponse.fromJson(new JSONObject(content));
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    //endregion
}
