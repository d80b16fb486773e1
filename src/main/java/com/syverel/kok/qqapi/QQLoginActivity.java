/*
 * Runs QQ login for Unity through the Tencent SDK. The game creates an instance and calls Init
 * with its main activity, which sets the static Tencent client and host activity. It then calls
 * LoginQQ or QQisInstall. The QQ result arrives in onActivityResult, which passes it to Tencent
 * together with loginListener. For a non-empty JSON result, the listener stores the token and
 * openid on the client and sends them to the Unity object QQSDKTool.
 */
package com.syverel.kok.qqapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.connect.common.Constants;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class QQLoginActivity extends Activity
{
    public static Tencent mTencent;
    public static Activity mainActivity ;
    /** The object the game made last; the host activity hands it the QQ app's login result. */
    public static QQLoginActivity current;
    private boolean isAuthPage = false;
    private String authErrorMsg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("创建", "QQLogin");
        super.onCreate(savedInstanceState);
    }

    public void Init(Activity mainActivity){

        Log.e("赋值", "mActivity");
        current = this;
        this.mainActivity= mainActivity;
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.mainActivity);//创建mTencent的实例
        // If createInstance returns null, the activity is finished, but the permission flag below
        // is still set.
        if (mTencent == null){
            finish();
        }

        Tencent.setIsPermissionGranted(true);
    }

    public void LoginQQ() {

        Log.e("登录输出", String.valueOf(mTencent.isSessionValid()));
      // A still-valid session is logged out first, so each call starts a new login instead of
      // reusing the old token.
      if (!mTencent.isSessionValid())
        {
            mTencent.login(mainActivity, "all", loginListener);
        } else{
            mTencent.logout(mainActivity);
            mTencent.login(mainActivity, "all", loginListener);
        }
    }



    public void QQisInstall()
    {

        Log.e("检查手机QQ是否安装", String.valueOf(mTencent.isQQInstalled(mainActivity)));
        UnityPlayer.UnitySendMessage("QQSDKTool","QQisInstall",String.valueOf(mTencent.isQQInstalled(mainActivity))); //发送方法

    }

    /**
     * Reads access_token, expires_in and openid from the login JSON. A missing key throws, the
     * exception is printed, and the client is left unchanged. If any value is empty, the update is
     * skipped.
     */
    public void initOpenidAndToken(JSONObject jsonObject)
    {
    try {
        String token = jsonObject.getString("access_token");
        String expires = jsonObject.getString("expires_in");
        String openId = jsonObject.getString("openid");
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
            mTencent.setAccessToken(token, expires);
            mTencent.setOpenId(openId);
        }
    } catch (Exception e) {
        System.out.println(e.toString());
    }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e("重要输出","QQActivity");
        // Only login and app-bar request codes are passed on; onActivityResultData parses the data
        // and calls loginListener.
        if (requestCode == Constants.REQUEST_LOGIN ||
                requestCode == Constants.REQUEST_APPBAR) {
            Tencent.onActivityResultData(requestCode,resultCode,data, loginListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public IUiListener loginListener  = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            Log.e("QQ登录", "登录成功");
            initOpenidAndToken(values);
            Log.e("QQ登录", "设置成功");

            // Sends token, the fixed text 7776000 and openid joined by commas, for example token
            // abc and openid XYZ give "abc,7776000,XYZ". The middle field is not taken from the
            // response.
            UnityPlayer.UnitySendMessage("QQSDKTool","LoginCallBack",mTencent.getAccessToken() +","+"7776000"+","+mTencent.getOpenId()); //发送方法

            Log.e("QQ登录","设置完成");
        }

    };
    private class BaseUiListener extends DefaultUiListener {

        @Override
        public void onComplete(Object response) {

            Log.e("登录", "中");
            // Null and empty responses stop here, so doComplete only receives JSON with at least
            // one key. A response that is not a JSONObject would fail the cast below.
            if (null == response) {
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                return;
            }
            doComplete(jsonResponse);
        }

        /**
         * The base version only logs; loginListener overrides it to store the login and report to
         * Unity.
         */
        protected void doComplete(JSONObject values) {

            Log.e("登录", "完成");
        }



        /**
         * Errors, cancels and warnings are only logged, and Unity gets no callback for them.
         */
        @Override
        public void onError(UiError e) {
            Log.e("登录失败", e.toString());
        }

        @Override
        public void onCancel() {
            Log.e("登录失败", "取消");
        }
        @Override
        public void onWarning(int code) {
            Log.e("登录失败", String.valueOf(code));
        }

    }
}
