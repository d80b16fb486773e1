package com.syverel.archer.Pay;

import java.util.Map;

/**
 * An Alipay auth result: a pay result whose result holds "&"-separated fields, of which
 * result_code ("200" is authorized). removeBrackets strips the quotes around the field values.
 */
public class AuthResult extends PayResult {
    private String resultCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        super(rawResult);
        for (String field : getResult() == null ? new String[0] : getResult().split("&")) {
            if (field.startsWith("result_code=")) {
                resultCode = field.substring("result_code=".length());
                if (removeBrackets) {
                    resultCode = resultCode.replace("\"", "");
                }
            }
        }
    }

    public String getResultCode() {
        return resultCode;
    }
}
