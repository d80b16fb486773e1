/*
 * Wraps the status that LogNetExecutor.execute gives for one log upload.
 */
package com.xiaomi.adc.log;

public class LogNetResult {
    public LogNetStatus status;

    public LogNetResult(LogNetStatus status) {
        this.status = status;
    }
}
