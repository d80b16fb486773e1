/*
 * Maps the account JSON to fields and back. fromJson reads every key with opt methods, so a
 * missing number becomes 0 and a missing string becomes "" instead of throwing. fuid is not a JSON
 * key of its own; it always mirrors userId.
 */
package com.xiaomi.adc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account from the OAuth code exchange: code 0 means signed in. fuid is the userId under the
 * name the pay screen and the login-wait dialog show.
 */
public class LocalInfo {
    int code;
    long userId;
    public long fuid;
    String token;
    long uid;
    String mid;
    String accountId;
    String accountName;
    String nickname;

    public static LocalInfo fromJson(JSONObject object) {
        LocalInfo info = new LocalInfo();
        info.code = object.optInt("code");
        info.userId = object.optLong("userId");
        // Copied from userId so that callers reading fuid see the same account id.
        info.fuid = info.userId;
        info.token = object.optString("token");
        info.uid = object.optLong("uid");
        info.mid = object.optString("mid");
        info.accountId = object.optString("accountId");
        info.accountName = object.optString("accountName");
        info.nickname = object.optString("nickname");
        return info;
    }

    /**
     * fuid is not written out. fromJson restores it from userId, so a round trip still keeps it.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("code", code).put("userId", userId).put("token", token).put("uid", uid)
                .put("mid", mid).put("accountId", accountId).put("accountName", accountName).put("nickname", nickname);
    }

    @Override
    public String toString() {
        // Shows code, ids and the account name; the token and nickname are left out.
        return "LocalInfo{code=" + code + ", userId=" + userId + ", uid=" + uid + ", accountName=" + accountName + '}';
    }
}
