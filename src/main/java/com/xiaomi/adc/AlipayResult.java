/*
 * Parses the semicolon-joined key={value} text into three fields, skipping unknown keys and
 * malformed parts.
 */
package com.xiaomi.adc;

/**
 * The text PayTask.pay answers: "resultStatus={9000};result={...};memo={...}". resultStatus is
 * "9000" when paid and "6001" when the user cancelled; a part that is missing reads "".
 */
public class AlipayResult {
    String resultStatus = "";
    String result = "";
    String memo = "";

    public AlipayResult(String raw) {
        if (raw == null) {
            return;
        }
        // Splitting on ';' cuts any value that itself holds ';'. For "result={a;b}", neither
        // "result={a" nor "b}" passes the check below, so result stays "".
        for (String part : raw.split(";")) {
            int start = part.indexOf("={");
            if (start < 0 || !part.endsWith("}")) {
                continue;
            }
            // Example: for "memo={ok}", start is 4, the value runs from 6 to length-1 and gives
            // "ok", and the key is "memo".
            String value = part.substring(start + 2, part.length() - 1);
            String key = part.substring(0, start);
            if ("resultStatus".equals(key)) {
                resultStatus = value;
            } else if ("result".equals(key)) {
                result = value;
            } else if ("memo".equals(key)) {
                memo = value;
            }
        }
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
