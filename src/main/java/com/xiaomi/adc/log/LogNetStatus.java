package com.xiaomi.adc.log;

public enum LogNetStatus {
    SUCCESS,
    /** No answer, or one other than HTTP 200. */
    FAILED
}
