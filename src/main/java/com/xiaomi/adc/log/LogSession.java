package com.xiaomi.adc.log;

import android.util.Base64;

import com.xiaomi.adc.LocalInfo;
import com.xiaomi.adc.LogFileUploadTask;
import com.xiaomi.adc.SessionManager;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * One pay session's log, run on LogCache.executor: it writes the SDK version line and then each
 * line LogCache hands it to its file, each one DES-encrypted with the key LogFileUploadTask
 * decrypts with, Base64 without wraps. Once closed (or replaced by a newer session) it writes the
 * lines still queued and the signed-in account's fuid, ends the file and uploads it.
 */
public class LogSession implements Runnable {
    public volatile boolean closed;
    final String path;
    final String sessionId;
    final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

    public LogSession(String path, String sessionId) {
        this.path = path;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        try (Writer writer = new FileWriter(path, true)) {
            write(writer, "MIO_SDK_ADC_1.5.8");
            write(writer, "sessionId:" + sessionId);
            while (!lines.isEmpty() || !closed && LogCache.getInstance().sessions.containsValue(this)) {
                String line = lines.poll(200, TimeUnit.MILLISECONDS);
                if (line != null) {
                    write(writer, line);
                }
            }
            // The account signs in during the session, so its fuid is known only at the end.
            LocalInfo account = SessionManager.getInstance().account;
            if (account != null) {
                write(writer, "fuid:" + account.fuid);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        new LogFileUploadTask(path, false).run();
    }

    private static void write(Writer writer, String line) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("RuntimeLogWriter".getBytes("UTF-8"))));
            writer.write(Base64.encodeToString(cipher.doFinal(line.getBytes()), Base64.NO_WRAP) + "\n");
            writer.flush();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }
}
