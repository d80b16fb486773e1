/*
 * Connects Unity to the WeChat SDK for login and payment and receives WeChat's callbacks. The game
 * calls Init to create and register the shared static api, then Login or AwakePay send requests
 * through it. Both dereference api, so Init or onCreate must have run first. When WeChat opens
 * this activity through onCreate or onNewIntent, the intent goes to api.handleIntent, which calls
 * onReq or onResp on this object. A successful auth response sends its code to the Unity object
 * WXSDKTool, and every callback then finishes the activity.
 */
package com.syverel.kok.mig.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.weixin.view.WXCallbackActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;

public class WXEntryActivity extends WXCallbackActivity implements IWXAPIEventHandler {
    private static String TAG = "MicroMsg.WXEntryActivity";
    private MyHandler handler;


    //支付 APP_ID
    private static final String APP_ID  = "YOUR_WECHAT_APP_ID";

    /**
     * Static and shared by all methods, and replaced on each assignment: onCreate builds it from
     * this activity, while Init builds it from the given context and also registers it.
     */
    public static IWXAPI api;//微信的类


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // IWXAPI 是第三方app和微信通信的openapi接口
        api = WXAPIFactory.createWXAPI(this, APP_ID,true);

        // handleIntent parses the launch intent and dispatches to onReq or onResp; exceptions are
        // only printed, so a bad intent does not crash onCreate.
        try {
            api.handleIntent(getIntent(), WXEntryActivity.this);
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Runs on an instance the game creates, with its main activity as context.
     */
    public void Init(Context mainActivity) {


        Log.e("啊啊啊啊啊啊啊11112222111", "_________________________");

        //IWXAPI 是第三方app和微信通信的openapi接口
        api = WXAPIFactory.createWXAPI(mainActivity, APP_ID,false);


        //将该app注册到微信
        api.registerApp(APP_ID);
    }


    public static void Login(){
        Log.e("啊啊啊啊啊啊啊222222", "_________________________");
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo requests access to the user's profile; WeChat returns the answer to
        // onResp as a SendAuth response, with state echoed back.
        req.scope = "snsapi_userinfo";
        req.state = "none";
        api.sendReq(req);
    }

    /**
     * Unity发起支付
     */
    public static void AwakePay(String appId, String partnerid, String prepayid,
                                String packageValue, String nonceStr, String timeStamp,
                                String sign) {

        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = partnerid;
        request.prepayId = prepayid;
        request.packageValue = packageValue;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.sign = sign;
        Log.e("appid", "-" + appId);
        Log.e("partnerId", "-" + partnerid);
        Log.e("prepayId", "-" + prepayid);
        Log.e("packageValue", "-" + packageValue);
        Log.e("nonceStr", "-" + nonceStr);
        Log.e("timeStamp", "-" + timeStamp);
        Log.e("sign", "-" + sign);
        // The fields are sent exactly as the caller passed them; nothing here builds or checks the
        // signature.
        api.sendReq(request);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent for this reused instance before
        // it is handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // 微信发送请求到第三方应用时，会回调到该方法
        Log.e("req",String.valueOf( req.getType()));

        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                goToGetMsg();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                goToShowMsg((ShowMessageFromWX.Req) req);
                break;
            default:
                break;
        }
        // The activity closes after any request type, including unhandled ones.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
        Log.e(TAG,"进入  onResp");
        Log.e("resp",String.valueOf(resp.getType()));

        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // errCode 0 means the user approved; denials and cancels reach no Unity callback.
            if(resp.errCode == 0){
                String code = ((SendAuth.Resp) resp).code;
                Log.e(TAG,"code");
                // Calls the method ReceiveCode on the Unity GameObject named WXSDKTool, passing
                // the auth code string.
                UnityPlayer.UnitySendMessage("WXSDKTool", "ReceiveCode", code);//发送方法
                Log.e("啊啊啊啊啊啊啊3333333", "_________________________");
            }
        }
        finish();
    }

    private void goToGetMsg() {
    }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
    }


    /**
     * Keeps the activity only through a weak reference, so the handler does not keep it in memory.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<WXEntryActivity> wxEntryActivityWeakReference;

        public MyHandler(WXEntryActivity wxEntryActivity) {
            wxEntryActivityWeakReference = new WeakReference<WXEntryActivity>(wxEntryActivity);
        }
    }
}
