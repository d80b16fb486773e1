// Stand-in for the WeChat OpenSDK (sign-in and pay through the WeChat app). The WeChat app's side is
// played here too: it keeps the apps registered with it and the requests sent to it, answers an auth
// request by starting the app's wxapi.WXEntryActivity with a code made for that request, and leaves
// a pay request unpaid (nothing comes back).
package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

    /** The app ids registered with WeChat, in order. */
    public static final List<String> registered = Collections.synchronizedList(new ArrayList<>());
    /** The requests WeChat got, in order. */
    public static final List<BaseReq> sent = Collections.synchronizedList(new ArrayList<>());

    // the extras of an Intent from the WeChat app
    static final String RESP_TYPE = "wx_resp_type", ERR_CODE = "wx_err_code", CODE = "wx_code", REQ_TYPE = "wx_req_type";
    private static int codes;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                registered.add(id);
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                sent.add(req);
                if (!(req instanceof SendAuth.Req) || (appId != null && !registered.contains(appId))) {
                    return true;
                }
                ComponentName entry = entryActivity(context);
                if (entry == null) {
                    return false;
                }
                Intent answer = new Intent().setComponent(entry).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(RESP_TYPE, ConstantsAPI.COMMAND_SENDAUTH).putExtra(ERR_CODE, 0)
                        .putExtra(CODE, "code-" + (++codes) + "-" + ((SendAuth.Req) req).state);
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null) {
                    return false;
                }
                if (intent.getIntExtra(RESP_TYPE, 0) == ConstantsAPI.COMMAND_SENDAUTH) {
                    SendAuth.Resp resp = new SendAuth.Resp();
                    resp.errCode = intent.getIntExtra(ERR_CODE, -1);
                    resp.code = intent.getStringExtra(CODE);
                    handler.onResp(resp);
                    return true;
                }
                final int reqType = intent.getIntExtra(REQ_TYPE, 0);
                if (reqType == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
                    handler.onReq(new ShowMessageFromWX.Req());
                } else if (reqType == ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX) {
                    handler.onReq(new BaseReq() {
                        @Override
                        public int getType() {
                            return reqType;
                        }
                    });
                } else {
                    return false;
                }
                return true;
            }
        };
    }

    /** The app's WeChat entry: its activity named wxapi.WXEntryActivity. */
    private static ComponentName entryActivity(Context context) {
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo activity : activities) {
                if (activity.name.endsWith(".wxapi.WXEntryActivity")) {
                    return new ComponentName(context.getPackageName(), activity.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: no entry
        }
        return null;
    }
}
