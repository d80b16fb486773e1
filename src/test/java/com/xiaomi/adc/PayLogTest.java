/*
 * Checks the pay log that LogCache keeps under baseDir/<appId>/adc_pay. A pay creates one new log
 * file, and once the pay ends that log is uploaded to LogApi and the file deleted. Files left over
 * are uploaded when LogCache starts. Such a file is kept while uploads get status 500, and one
 * without the version line is deleted. Uploads run asynchronously, so the helpers poll
 * LogApi.uploads and the file system with sleeps, and the static LogApi.status and PayTask.paid
 * are reset after each test.
 */
package com.xiaomi.adc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.sdk.app.PayTask;
import com.xiaomi.adc.log.LogCache;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.LogApi;
import sdkserver.OrderApi;

/** A pay's log is written under the log dir and uploaded to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayLogTest {

    private PayRun run;
    private File dir;

    @Before
    public void startApp() throws Exception {
        run = new PayRun();
        LogApi.uploads.clear();
        // The directory the pay logs for this app id are written to.
        dir = new File(LogCache.getInstance().baseDir, MiAdc.appId + "/adc_pay");
    }

    @After
    public void reset() {
        PayTask.paid = false;
        LogApi.status = 200;
    }

    /** The last upload whose log has this fuid, waited for. */
    private static JSONObject waitForUpload(String fuid) throws Exception {
        // Polls up to 200 times, 50 ms apart, about ten seconds. Each pass scans the uploads
        // newest first and reads only the first entry of each logList.
        for (int i = 0; i < 200; i++) {
            for (int j = LogApi.uploads.size() - 1; j >= 0; j--) {
                JSONObject log = LogApi.uploads.get(j).getJSONArray("logList").getJSONObject(0);
                if (log.getString("fuid").equals(fuid)) {
                    return log;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no upload for " + fuid);
    }

    private static void waitGone(File file) throws InterruptedException {
        // Up to 100 checks 20 ms apart, about two seconds, before the final assertion.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(file.exists());
    }

    private static String content(JSONObject log) throws Exception {
        // content is Base64 of AES-encrypted text, decrypted with the UTF-8 bytes of
        // LOG_ENCRYPT_KEY.
        return new String(AesCipher.decrypt(Base64Codec.decode(log.getString("content")),
                AdcConstants.LOG_ENCRYPT_KEY.getBytes("UTF-8")), StandardCharsets.UTF_8);
    }

    @Test
    public void paySessionLogIsUploadedAndDeleted() throws Exception {
        dir.mkdirs();
        // Files already present are left out of the comparison, so exactly one file must be new
        // after the pay starts.
        List<String> before = Arrays.asList(dir.list());
        run.pay("gem_60");
        List<String> files = new ArrayList<>(Arrays.asList(dir.list()));
        files.removeAll(before);
        assertEquals(1, files.size());
        run.redirect("code=log-1&state=STATE");
        PayTask.paid = true;
        OrderApi.paid.add(run.cashier().order.orderId);
        run.tap("ali_pay_item");

        JSONObject log = waitForUpload(String.valueOf(SessionManager.getInstance().account.fuid));
        // A successful pay uploads with reason PayResultSucceed and action runtime, and its
        // content contains the clickpayment entry.
        assertEquals("PayResultSucceed", log.getString("reason"));
        assertEquals("runtime", log.getString("action"));
        assertTrue(content(log), content(log).contains("MiAdc::clickpayment"));
        waitGone(new File(dir, files.get(0)));
    }

    /** Files an earlier run left: uploaded at start, kept while the server refuses, dropped without the version line. */
    @Test
    public void leftoverFilesAreUploadedAtStart() throws Exception {
        // The first line is the version header. The uploaded reason, 103017, matches the code at
        // the end of the PayResultFailed line, and the fuid line identifies the upload.
        File kept = write("left.log", "MIO_SDK_ADC_1.5.8", "10:00:00:000:MiAdc::PayResultFailed:103017", "fuid:42");
        File foreign = write("other.log", "some other log");
        // With status 500 the upload fails, so the kept file must still exist half a second later.
        LogApi.status = 500;
        LogCache.getInstance().start();
        JSONObject log = waitForUpload("42");
        assertEquals("103017", log.getString("reason"));
        assertEquals("file_log", log.getString("action"));
        // The file without the version line is deleted.
        waitGone(foreign);
        Thread.sleep(500);
        assertTrue(kept.exists());

        LogApi.status = 200;
        LogApi.uploads.clear();
        // Running the upload task directly with status 200 uploads the file again and then deletes
        // it.
        new LogFileUploadTask(kept.getPath(), true).run();
        waitForUpload("42");
        waitGone(kept);
    }

    private File write(String name, String... lines) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileWriter writer = new FileWriter(file)) {
            // Lines are joined with newlines, and the file also ends with one.
            writer.write(String.join("\n", lines) + "\n");
        }
        return file;
    }
}
