package com.xiaomi.adc.log;

import com.google.gson.Gson;
import com.xiaomi.adc.Config;
import com.xiaomi.adc.HttpClient;
import com.xiaomi.adc.HttpRequest;
import com.xiaomi.adc.HttpResponse;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Posts log uploads, as JSON, to the SDK server's log path. Blocking: call it off the main thread.
 */
public class LogNetExecutor {
    public static final String UPLOAD_PATH = "/misdk/v1/log/upload";
    private static final LogNetExecutor instance = new LogNetExecutor();

    public static LogNetExecutor getInstance() {
        return instance;
    }

    /** SUCCESS when the server answers HTTP 200, FAILED otherwise (or with no answer). */
    public LogNetResult execute(UploadJsonListLogEntity entity) {
        HttpRequest request = HttpRequest.create(Config.getServerUrl() + UPLOAD_PATH, HttpRequest.Method.POST,
                new Gson().toJson(entity).getBytes(StandardCharsets.UTF_8),
                Collections.singletonMap("Content-Type", "application/json; charset=UTF-8"), false);
        HttpResponse response = new HttpClient().execute(request);
        return new LogNetResult(response != null && response.statusCode == 200 ? LogNetStatus.SUCCESS : LogNetStatus.FAILED);
    }
}
