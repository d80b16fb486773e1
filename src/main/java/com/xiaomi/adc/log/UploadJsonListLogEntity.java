package com.xiaomi.adc.log;

import java.util.ArrayList;
import java.util.List;

/** The body of a log upload: its entries, sent as JSON. */
public class UploadJsonListLogEntity {
    private final List<UploadJsonLogEntity> logList = new ArrayList<>();

    public List<UploadJsonLogEntity> getLogList() {
        return logList;
    }
}
