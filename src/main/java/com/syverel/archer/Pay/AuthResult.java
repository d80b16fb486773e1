package com.syverel.archer.Pay;

import java.util.Map;

/**
 * An Alipay auth result: resultStatus, memo, and result with its "&"-separated fields, of which
 * result_code ("200" is authorized). removeBrackets strips the quotes around the field values.
 */
public class AuthResult {
    private String resultStatus;
    private String result;
    private String memo;
    private String resultCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        for (String field : result == null ? new String[0] : result.split("&")) {
            if (field.startsWith("result_code=")) {
                resultCode = field.substring("result_code=".length());
                if (removeBrackets) {
                    resultCode = resultCode.replace("\"", "");
                }
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
