/*
 * Reads a log file line by line, decrypts each line, scans the lines for a version tag, an upload
 * index, a fuid, payment-result markers and kill markers, and uploads the joined text as one log
 * entry. run drives the work: it passes each decrypted line to resolveResultState and
 * resolveKillReason, then hands the collected text and labels to uploadLog, which builds the
 * entity through buildLogEntity and sends it through LogNetExecutor. The file is deleted when its
 * version line is not the expected SDK tag, when no text was collected, or when the upload
 * succeeds, and it is kept after a read error or a failed upload. Each method first offers the
 * call to PatchProxy and returns the patched result when isSupported is true.
 */
package com.xiaomi.adc;

import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;

import com.xiaomi.adc.log.LogNetExecutor;
import com.xiaomi.adc.log.LogNetResult;
import com.xiaomi.adc.log.LogNetStatus;
import com.xiaomi.adc.log.UploadJsonListLogEntity;
import com.xiaomi.adc.log.UploadJsonLogEntity;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class LogFileUploadTask implements Runnable {
    /**
     * Filled from the first matching line in run and never reset, so a second run of the same task
     * keeps the earlier value.
     */
    private String uploadIndex;
    private String filePath;
    /**
     * When true, the action becomes "file_log" and a marker sentence is added to the end of the
     * uploaded text.
     */
    private boolean fromFile;
    public static ChangeQuickRedirect changeQuickRedirect;
    public LogFileUploadTask(String path, boolean inFile) {
        filePath = path;
        fromFile = inFile;
    }

    public final void run() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 350, new Class[]{}, Void.TYPE).isSupported) {
            return;
        }
        File file = new File(filePath);
        // A missing or zero-length file is left in place and nothing is uploaded.
        if (file.exists() && file.length() != 0) {
            StringBuffer stringBuffer = new StringBuffer();
            FileInputStream fileInputStream = null;
            LineNumberReader lineNumberReader = null;
            String versionLine = "";
            String fuid = "";
            String killJudgeReason = "";
            String decryptReason = "";
            boolean overSize = false;
            try {
                fileInputStream = new FileInputStream(filePath);
                lineNumberReader = new LineNumberReader(new InputStreamReader(fileInputStream));
                for (String readLine = lineNumberReader.readLine(); readLine != null; readLine = lineNumberReader.readLine()) {
                    String decrypt = decrypt(readLine);
                    // The version line, uploadIndex and fuid each come from the first line with
                    // their prefix, and later matches are ignored.
                    if (TextUtils.isEmpty(versionLine) && decrypt.startsWith("MIO_SDK_ADC_")) {
                        versionLine = decrypt;
                    }
                    if (TextUtils.isEmpty(uploadIndex) && decrypt.startsWith("uploadIndex=")) {
                        // replace strips every occurrence of the prefix, not only the leading one,
                        // so "uploadIndex=3" gives "3".
                        uploadIndex = decrypt.replace("uploadIndex=", "");
                    }
                    if (TextUtils.isEmpty(fuid) && decrypt.startsWith("fuid:")) {
                        fuid = decrypt.replace("fuid:", "");
                    }
                    // Collected log text is capped at 4 MB; later lines only mark the log as too long
                    if (stringBuffer.length() < 4194304) {
                        // The cap is checked before appending, so one last line can push the
                        // buffer past it: at length 4194300, a 100-character line makes it
                        // 4194402.
                        stringBuffer.append(decrypt).append("&&");
                    } else {
                        overSize = true;
                    }
                    // The state is carried from line to line, so the last line with a payment
                    // marker decides it, and lines without a marker keep the current value.
                    decryptReason = resolveResultState(decryptReason, decrypt);
                    // Passing true lets "UIInterruptReport:" count; a non-empty result overwrites
                    // the previous one, so the last kill marker wins.
                    String killReason = resolveKillReason(decrypt, true);
                    if (!TextUtils.isEmpty(killReason)) {
                        killJudgeReason = killReason;
                    }
                }
            } catch (IOException e) {
                // The file is kept whole for a later upload rather than sent in part.
                e.printStackTrace();
                return;
            } finally {
                try {
                    if (lineNumberReader != null) {
                        lineNumberReader.close();
                    }
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A file whose first version line is not exactly this tag, or that has none, is
            // discarded without upload.
            if (!TextUtils.equals(versionLine, "MIO_SDK_ADC_1.5.8")) {
                file.delete();
                return;
            }
            // The index is joined to the kill reason: "killGame" with index "3" becomes
            // "killGame_3", and with no kill reason the label is just "3".
            if (!TextUtils.isEmpty(uploadIndex)) {
                if (TextUtils.isEmpty(killJudgeReason)) {
                    killJudgeReason = uploadIndex;
                } else {
                    killJudgeReason = killJudgeReason + "_" + uploadIndex;
                }
            }
            if (!TextUtils.isEmpty(stringBuffer)) {
                if (fromFile) {
                    // Appended after the final "&&" separator, with no separator of its own.
                    stringBuffer.append("this log come form file");
                }
                // A successful payment clears the oversize flag, so its action never gets the
                // "_strTooLong" suffix.
                if (TextUtils.equals("PayResultSucceed", decryptReason)) {
                    overSize = false;
                }
                // On failure the file stays on disk.
                if (uploadLog(stringBuffer.toString(), decryptReason, killJudgeReason, fuid, fromFile, overSize)) {
                    file.delete();
                }
            } else {
                file.delete();
            }
        }
    }

    /**
     * Returns true only when the executor gives back a non-null result whose status is SUCCESS.
     */
    public static boolean uploadLog(String log, String decryReason, String decryName, String fuid, boolean fromFile, boolean overSize) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{log, decryReason, decryName, fuid, fromFile ? (byte) 1 : (byte) 0, overSize ? (byte) 1 : (byte) 0}, null, changeQuickRedirect, true, 351, new Class[]{String.class, String.class, String.class, String.class, Boolean.TYPE, Boolean.TYPE}, Boolean.TYPE);
        if (proxy.isSupported) {
            return ((Boolean) proxy.result).booleanValue();
        }
        // Removes all spaces and turns newlines into the same "&&" separator that run puts between
        // lines.
        String compactLog = log.replaceAll(" ", "").replaceAll("\n", "&&");
        String action = "runtime";
        if (fromFile) {
            action = "file_log";
        }
        // Example: fromFile false, decryName "killGame_3" and overSize true give
        // "runtime_killGame_3_strTooLong".
        if (!TextUtils.isEmpty(decryName)) {
            if (TextUtils.isEmpty(action)) {
                action = decryName;
            } else {
                action = action + "_" + decryName;
            }
        }
        if (overSize) {
            action += "_strTooLong";
        }
        // Sent at level "E" under a fixed tag, with the payment state as the reason and the
        // current time.
        UploadJsonLogEntity logEntity = buildLogEntity("E", "MiADC_PAY_LOG", decryReason, compactLog, action, fuid, System.currentTimeMillis());
        UploadJsonListLogEntity uploadJsonListLogEntity = new UploadJsonListLogEntity();
        // The entity is wrapped in a one-element list because the executor takes a list entity.
        uploadJsonListLogEntity.getLogList().add(logEntity);
        LogNetResult result = LogNetExecutor.getInstance().execute(uploadJsonListLogEntity);
        if (result != null && result.status == LogNetStatus.SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * A failure marker outranks a success marker, and both outrank the "PayInterrupted" default;
     * an empty line leaves the state unchanged.
     */
    public static String resolveResultState(String decryReason, String log) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{decryReason, log}, null, changeQuickRedirect, true, 352, new Class[]{String.class, String.class}, String.class);
        if (proxy.isSupported) {
            return (String) proxy.result;
        }
        if (TextUtils.isEmpty(log)) {
            return decryReason;
        }
        if (log.contains("PayResultFailed:")) {
            // Keeps the text after the first marker and removes any further markers, so "x
            // PayResultFailed:code=5" gives "code=5".
            decryReason = log.substring(log.indexOf("PayResultFailed:") + "PayResultFailed:".length()).replace("PayResultFailed:", "");
        } else if (log.contains("PayResultSucceed")) {
            decryReason = "PayResultSucceed";
        } else if (TextUtils.isEmpty(decryReason)) {
            decryReason = "PayInterrupted";
        }
        return decryReason;
    }

    public static String resolveKillReason(String log, boolean id) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{log, id ? (byte) 1 : (byte) 0}, null, changeQuickRedirect, true, 353, new Class[]{String.class, Boolean.TYPE}, String.class);
        if (proxy.isSupported) {
            return (String) proxy.result;
        }
        String reason;
        // "binderDied:" gives "killGame" whatever id is; "UIInterruptReport:" gives "mayKillGame"
        // only when id is true; any other line gives an empty string.
        if (log.contains("binderDied:")) {
            reason = "killGame";
        } else if (!id || !log.contains("UIInterruptReport:")) {
            reason = "";
        } else {
            reason = "mayKillGame";
        }
        return reason;
    }

    // Lines are Base64 DES ciphertext; undecryptable lines are returned unchanged
    private String decrypt(String content) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{content}, this, changeQuickRedirect, false, 354, new Class[]{String.class}, String.class);
        if (proxy.isSupported) {
            return (String) proxy.result;
        }
        try {
            // The key is rebuilt for every line, and "DES" without a mode uses the provider's
            // default mode and padding.
            SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("RuntimeLogWriter".getBytes("UTF-8")));
            byte[] encrypted = Base64.decode(content, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // A Base64, length or padding error reaches the catch and the raw line is returned;
            // the plaintext is decoded with the platform default charset.
            return new String(cipher.doFinal(encrypted));
        } catch (Exception e) {
            return content;
        }
    }

    /**
     * Builds one entry in which the device id and the content are each AES-encrypted with the
     * shared log key and Base64-encoded.
     */
    private static UploadJsonLogEntity buildLogEntity(String level, String tag, String decryReasonStr, String content, String action, String uuid, long time) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{level, tag, decryReasonStr, content, action, uuid, Long.valueOf(time)}, null, changeQuickRedirect, true, 355, new Class[]{String.class, String.class, String.class, String.class, String.class, String.class, Long.TYPE}, UploadJsonLogEntity.class);
        if (proxy.isSupported) {
            return (UploadJsonLogEntity) proxy.result;
        }
        String logId = DeviceInfo.getDeviceId(MiAdc.appContext);
        // An empty device id is sent as it is, and if encryption throws, the plain id is kept.
        if (!TextUtils.isEmpty(logId)) {
            try {
                logId = Base64Codec.encode(AesCipher.encrypt(logId, AdcConstants.LOG_ENCRYPT_KEY.getBytes("UTF-8")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String encodedContent = content;
        // If encryption throws, the plain content is sent instead.
        if (!TextUtils.isEmpty(content)) {
            try {
                encodedContent = Base64Codec.encode(AesCipher.encrypt(content, AdcConstants.LOG_ENCRYPT_KEY.getBytes("UTF-8")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        UploadJsonLogEntity.Builder builder = new UploadJsonLogEntity.Builder();
        builder.fuid = uuid;
        builder.packageName = DeviceInfo.getPackageName(MiAdc.appContext);
        builder.logId = logId;
        builder.pid = Process.myPid();
        builder.threadId = Thread.currentThread().getId();
        builder.level = level;
        builder.tag = tag;
        builder.reason = decryReasonStr;
        builder.content = encodedContent;
        builder.reserved = "";
        builder.action = action;
        builder.time = time;
        builder.versionName = AppHelper.getVersionName(MiAdc.appContext);
        // The same tag that run requires in a file's version line.
        builder.sdkVersion = "MIO_SDK_ADC_1.5.8";
        builder.networkType = DeviceInfo.getNetworkType(MiAdc.appContext);
        builder.appId = Long.toString(MiAdc.appId.longValue());
        // The builder's build step can be patched too; without a patch the entity is built
        // directly from the builder.
        PatchProxyResult buildProxy = PatchProxy.proxy(new Object[0], builder, UploadJsonLogEntity.Builder.changeQuickRedirect, false, 578, new Class[0], UploadJsonLogEntity.class);
        if (buildProxy.isSupported) {
            return (UploadJsonLogEntity) buildProxy.result;
        }
        return new UploadJsonLogEntity(builder);
    }
}
