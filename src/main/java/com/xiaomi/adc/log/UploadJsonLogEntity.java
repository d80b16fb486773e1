/*
 * Holds one uploaded log's fields as final values, copied one by one from a mutable Builder whose
 * public fields the caller sets first. Gson then writes these entities, inside
 * UploadJsonListLogEntity, as the upload body.
 */
package com.xiaomi.adc.log;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;

/** One uploaded log, as LogFileUploadTask fills its Builder. */
public class UploadJsonLogEntity {
    public final String fuid, packageName, logId, level, tag, reason, content, reserved, action;
    public final String versionName, sdkVersion, networkType, appId;
    public final int pid;
    public final long threadId, time;

    /**
     * Takes the builder's values as they are at this call, so later changes to the builder do not
     * reach the entity, and strings never set stay null.
     */
    public UploadJsonLogEntity(Builder builder) {
        fuid = builder.fuid;
        packageName = builder.packageName;
        logId = builder.logId;
        pid = builder.pid;
        threadId = builder.threadId;
        level = builder.level;
        tag = builder.tag;
        reason = builder.reason;
        content = builder.content;
        reserved = builder.reserved;
        action = builder.action;
        time = builder.time;
        versionName = builder.versionName;
        sdkVersion = builder.sdkVersion;
        networkType = builder.networkType;
        appId = builder.appId;
    }

    public static class Builder {
        public static ChangeQuickRedirect changeQuickRedirect;
        public String fuid, packageName, logId, level, tag, reason, content, reserved, action;
        public String versionName, sdkVersion, networkType, appId;
        public int pid;
        public long threadId, time;
    }
}
