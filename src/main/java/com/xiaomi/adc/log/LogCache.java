package com.xiaomi.adc.log;

import android.content.Context;

import com.xiaomi.adc.LogFileUploadTask;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's runtime log. Lines logged while a session of their app and type is open go to that
 * session, whose writer keeps them in a file under baseDir/appId/type. A closed session's file is
 * uploaded, and start() uploads the files an earlier run left behind.
 */
public class LogCache {
    public static ChangeQuickRedirect changeQuickRedirect;
    private static volatile LogCache instance;
    /** False until init: nothing is logged to files then. */
    public volatile boolean enabled;
    public String baseDir;
    /** The open sessions, under buildKey(appId, type). */
    public final Map<String, LogSession> sessions = new ConcurrentHashMap<>();
    /** Runs the session writers and the uploads; its threads never keep the process alive. */
    public final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "adc-log");
        thread.setDaemon(true);
        return thread;
    });

    public static LogCache getInstance() {
        if (instance == null) {
            synchronized (LogCache.class) {
                if (instance == null) {
                    instance = new LogCache();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        baseDir = context.getFilesDir().getPath() + File.separator + "adc_log";
        enabled = true;
    }

    /** Uploads the *.log files under baseDir/appId/type that no open session writes. */
    public void start() {
        File[] appDirs = enabled ? new File(baseDir).listFiles() : null;
        for (File appDir : appDirs != null ? appDirs : new File[0]) {
            File[] typeDirs = appDir.listFiles();
            for (File typeDir : typeDirs != null ? typeDirs : new File[0]) {
                File[] files = typeDir.listFiles((dir, name) -> name.endsWith(".log"));
                for (File file : files != null ? files : new File[0]) {
                    if (!isOpen(file.getPath())) {
                        executor.execute(new LogFileUploadTask(file.getPath(), true));
                    }
                }
            }
        }
    }

    private boolean isOpen(String path) {
        for (LogSession session : sessions.values()) {
            if (session.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    public String buildKey(String appId, String type) {
        return appId + "_" + type;
    }

    public LogSession getSession(String appId, String type) {
        return sessions.get(buildKey(appId, type));
    }

    /** Hands the line to the open session of appId and type; without one it is dropped. */
    public void add(String appId, String type, String line) {
        LogSession session = getSession(appId, type);
        if (enabled && session != null && !session.closed) {
            session.lines.offer(line);
        }
    }
}
