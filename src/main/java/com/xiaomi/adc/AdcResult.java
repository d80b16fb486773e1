/*
 * Carries an outcome between the SDK's helpers, and hasError decides which field to read. Each
 * constructor sets only one field, so the other stays null.
 */
package com.xiaomi.adc;

/**
 * Either a value (data) or an error.
 */
public class AdcResult<T> {
    public T data;
    public MiAdcError error;

    public AdcResult(T data) {
        this.data = data;
    }

    public AdcResult(MiAdcError error) {
        this.error = error;
    }

    public boolean hasError() {
        return error != null;
    }

    @Override
    public String toString() {
        return hasError() ? "AdcResult{error=" + error + '}' : "AdcResult{data=" + data + '}';
    }
}
