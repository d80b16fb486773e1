/*
 * Decides whether a newer version of the service is available by comparing the installed service
 * version against update info fetched from a server. checkUpdate first answers from fields cached
 * by an earlier response, then at most once per instance builds a JSON request with device and
 * account identifiers, AES-encrypts and Base64-encodes it, posts it, and RSA-decrypts the Base64
 * reply in blocks. The parsed reply fills the package-visible fields versionNumber, message,
 * messagePage, isMust and downloadPath for other code to read. Each method first asks PatchProxy,
 * whose result replaces the body when it reports isSupported.
 */
package com.xiaomi.adc;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.xiaomi.gamecenter.sdk.IGameCenterSDK;
import com.xiaomi.gamecenter.sdk.account.MilinkAccountProps;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测是否有 adc sdk 升级
 * 不负责下载文件和通知
 */
public final class MiAdcUpdater {
    /**
     * Static field passed to every PatchProxy.proxy call in this class; a result with isSupported
     * set is returned in place of running the method body.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Eagerly created single instance, so the cached update fields below persist for as long as
     * the class stays loaded.
     */
    private static final MiAdcUpdater instance = new MiAdcUpdater();

    static MiAdcUpdater getInstance() {
        return instance;
    }

    private MiAdcUpdater() {
    }

    /**
     * Set after the first server request whether or not it succeeds, so checkUpdate never asks the
     * server twice on the same instance.
     */
    private boolean requested;
    String versionNumber;
    /**
     * Kept as the JSON string and parsed with Long.parseLong at each comparison, so a non-numeric
     * value throws NumberFormatException out of checkUpdate.
     */
    private String versionCode;
    private String versionSize;
    String messagePage;
    String message;
    /**
     * Once true, checkUpdate returns true on later calls until the installed service reaches
     * versionCode or matches versionNumber.
     */
    boolean isMust;
    String downloadPath;

    /**
     * 检查服务端是否有可用的新版本
     */
    public final synchronized boolean checkUpdate(Context context) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{context}, this, changeQuickRedirect, false, 439, new Class[]{Context.class}, Boolean.TYPE);
        if (result.isSupported) {
            return (Boolean) result.result;
        }
        // Refreshed on every call so the cached-version checks below compare against the service
        // as currently installed.
        MiAdc.serviceVersionCode = VersionUtil.getServiceVersionCode(context);
        AdcLogger.info("", "service version : " + MiAdc.serviceVersionCode);
        // Example: with versionCode "7000600" cached and the installed service at 7000600, the
        // update is already applied and the result is false.
        if (!TextUtils.isEmpty(this.versionCode) && (MiAdc.serviceVersionCode >= Long.parseLong(this.versionCode))) {
            return false;
        }
        if (!TextUtils.isEmpty(this.versionNumber) && TextUtils.equals(this.versionNumber, MiAdc.serviceVersionName)) {
            return false;
        }
        // A mandatory update learned from an earlier response is reported again without a new
        // request.
        if (this.isMust) {
            return true;
        }
        // After the one allowed request, a non-mandatory update is never reported again by this
        // instance.
        if (this.requested) {
            if (UpdateCache.isMiCloudInstalled(context) && MiAdc.serviceVersionCode >= 7000500) {
                return false;
            }
            return false;
        }
        // requested is set even when the response is null, so a failed request is not retried.
        JSONObject response = requestUpdateInfo();
        this.requested = true;
        if (response == null) {
            return false;
        }
        // requestUpdateInfo stores the string "false" under error, which optBoolean reads as
        // false, so a decoded reply passes here and is then rejected only by a nonzero return
        // code.
        if (response.optBoolean("error", false)) {
            return false;
        }
        if (response.optInt("return") != 0) {
            return false;
        }
        if (!response.has("")) {
            AdcLogger.debug("", "");
            return false;
        }
        AdcLogger.debug("", "有新的可用升级");
        JSONObject updateInfo = response.optJSONObject("");
        this.isMust = "".equals(updateInfo.optString("isMust"));
        this.downloadPath = updateInfo.optJSONObject("downloadFile").optString("downloadPath");
        if (this.downloadPath != null) {
            this.downloadPath = this.downloadPath.trim();
        }
        this.versionNumber = updateInfo.optString("versionNumber");
        this.versionCode = updateInfo.optString("versionCode");
        this.versionSize = updateInfo.optString("versionSize");
        this.messagePage = updateInfo.optString("messagePage");
        // Both message texts arrive Base64-encoded; they are decoded with Base64Codec and turned
        // into text with the platform default charset.
        this.messagePage = new String(Base64Codec.decode(this.messagePage));
        this.message = updateInfo.optString("message");
        this.message = new String(Base64Codec.decode(this.message));
        // Example: versionCode "7000600" against an installed 7000500 continues, while "7000500"
        // returns false.
        if (MiAdc.serviceVersionCode >= Long.parseLong(this.versionCode)) {
            return false;
        }
        // A newer version is still hidden when the cloud service package is a system app and the
        // service is at 7000500 or higher, unless the update is mandatory.
        return (UpdateCache.isMiCloudInstalled(context) && MiAdc.serviceVersionCode >= 7000500 && !this.isMust) ? false : true;
    }

    /**
     * Returns the decrypted reply as JSON, or null if building, encrypting, sending or decoding
     * fails.
     */
    private JSONObject requestUpdateInfo() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 440, new Class[0], JSONObject.class);
        if (result.isSupported) {
            return (JSONObject) result.result;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("msgType", "WlClientVersionUpdateService");
            request.put("upgradeMethod", "1");
            // Numbers are appended to "" so every value is stored as a JSON string.
            request.put("gameId", MiAdc.appId + "");
            // The identifiers are added only when non-empty; the uid is sent under both uid and
            // fuid.
            String imei = DeviceInfo.getImei(MiAdc.appContext);
            if (!TextUtils.isEmpty(imei)) {
                request.put("imei", imei);
            }
            String uid = getUid();
            if (!TextUtils.isEmpty(uid)) {
                request.put("uid", uid);
                request.put("fuid", uid);
            }
            request.put("", "702");
            request.put("", ChannelHelper.getChannel(MiAdc.appContext));
            request.put("sdk", Build.VERSION.SDK_INT + "");
            request.put("", DeviceInfo.getUserAgent(MiAdc.appContext));
            request.put("platform", "android");
            request.put("versionCode", MiAdc.serviceVersionCode + "");
            request.put("", MiAdc.serviceVersionName);
            request.put("", Build.VERSION.INCREMENTAL);
            request.put("", "");
            request.put("", "");
            request.put("jar", "");
            AdcLogger.debug("", request.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        byte[] encrypted;
        try {
            // The request text is converted with the platform default charset before AesCipher
            // encrypts it; any exception ends the request with null.
            encrypted = AesCipher.encrypt(request.toString().getBytes(), "".getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Flag 0 is Base64.DEFAULT, which wraps the output with line breaks.
        String encoded = Base64.encodeToString(encrypted, 0);
        HttpRequest httpRequest = HttpRequest.create("", HttpRequest.Method.POST, encoded.getBytes(), null, false);
        HttpResponse httpResponse;
        try {
            // A transport exception leaves httpResponse null, so the method returns null without
            // parsing.
            httpResponse = new HttpClient().execute(httpRequest);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                new JSONObject().put("error", "true");
            } catch (JSONException e4) {
                e4.printStackTrace();
            }
            httpResponse = null;
        }
        if (httpResponse == null) {
            return null;
        }
        try {
            // The body is Base64 text; it is decoded, RSA-decrypted and parsed as UTF-8 JSON, then
            // error is set to "false" for checkUpdate's guard.
            byte[] decrypted = rsaDecrypt(Base64.decode(new String(httpResponse.body), 0));
            JSONObject response = new JSONObject(new String(decrypted, "UTF-8"));
            response.put("error", "false");
            AdcLogger.info("", "update result=" + response.toString());
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decrypts with an RSA public key built from a Base64, X.509-encoded literal under PKCS#1
     * padding, one block at a time, and concatenates the plaintexts.
     */
    private static byte[] rsaDecrypt(byte[] data) throws Exception {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{data}, null, changeQuickRedirect, true, 442, new Class[]{byte[].class}, byte[].class);
        if (result.isSupported) {
            return (byte[]) result.result;
        }
        byte[] keyBytes = Base64.decode("", 0);
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(keyBytes);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(x509EncodedKeySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        int length = data.length;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int offset = 0;
        int blockIndex = 0;
        // 按 128 字节分块解密
        while (length - offset > 0) {
            // Example: 300 input bytes give blocks at offsets 0, 128 and 256 of lengths 128, 128
            // and 44; a final remainder of exactly 128 takes the second branch with the same
            // length.
            byte[] chunk = length - offset > 128 ? cipher.doFinal(data, offset, 128) : cipher.doFinal(data, offset, length - offset);
            byteArrayOutputStream.write(chunk, 0, chunk.length);
            blockIndex++;
            // The offset is derived from the block count, so it is always a multiple of 128.
            offset = blockIndex * 128;
        }
        byte[] decrypted = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        return decrypted;
    }

    /**
     * With a positive service version, asks the game center SDK on MiAdc's executor and waits up
     * to 500 ms; otherwise uses the uid from UpdateCache.localInfo; returns "" when neither yields
     * a value.
     */
    private String getUid() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 441, new Class[0], String.class);
        if (result.isSupported) {
            return (String) result.result;
        }
        long serviceVersionCode = MiAdc.serviceVersionCode;
        // One-element array lets the anonymous Runnable write a result that this method reads
        // after waiting.
        String[] uidHolder = {""};
        if (serviceVersionCode > 0) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            MiAdc.getExecutor().submit(new Runnable() {
                public static ChangeQuickRedirect changeQuickRedirect;

                @Override
                public final void run() {
                    if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 443, new Class[0], Void.TYPE).isSupported) {
                        return;
                    }
                    IGameCenterSDK sdk = GameCenterConnector.getSdk();
                    AdcLogger.info("", "getUid : service connected");
                    if (sdk != null) {
                        try {
                            AdcLogger.info("", "getUid : start getMilinkProps");
                            MilinkAccountProps milinkProps = sdk.getMilinkProps("" + MiAdc.appId);
                            AdcLogger.info("", "getUid : getMilinkProps end");
                            if (milinkProps != null) {
                                AdcLogger.info("", "service Uid : " + milinkProps.getUuid());
                                uidHolder[0] = "" + milinkProps.getUuid();
                                // The latch is released only on success; on a null SDK, null props
                                // or an exception the wait runs out after 500 ms.
                                countDownLatch.countDown();
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                }
            });
            try {
                AdcLogger.info("", "latch.await");
                // The boolean result is ignored: after a timeout or interrupt the method returns
                // whatever uidHolder holds, "" unless the worker has already written it.
                countDownLatch.await(500L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            AdcLogger.info("", "latch.await end");
        } else {
            if (UpdateCache.getInstance().localInfo != null) {
                AdcLogger.info("", "local uid : " + UpdateCache.getInstance().localInfo.uid);
                // Concatenating with "" turns the stored uid into a string.
                uidHolder[0] = "" + UpdateCache.getInstance().localInfo.uid;
            }
        }
        return uidHolder[0];
    }
}
