/*
 * Packs SDK results into JSON and hands them to Unity by calling the OnGSCSdkCallback method on
 * the object named "Main Camera". Callers pass one of the CALLBACKTYPE_ strings and a status code,
 * or a ready-made JSON string. Unity then tells results apart by the callbackType field.
 */
package com.syverel.kok.bilibili;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class GSCSdkCallBack{

	private static final String TAG = "Unity3DCallback";
	/**
	 * The success code used by GSCSdkCenter for every successful result. Failures carry the SDK's
	 * own error code instead.
	 */
	public static final int StatusCode_Success = 10010;
	public static final int StatusCode_Share = 10011;

	public static final String Target_Camera = "Main Camera";// 与Unity的Main Camera名称对应

	public static final String ONGSCSDKCALLBACK = "OnGSCSdkCallback"; // 与Unity的函数名对应

	public static final String CALLBACKTYPE_INIT = "init";// 初始化回调
	public static final String CALLBACKTYPE_LOGIN = "login";// 登录回调
	public static final String CALLBACKTYPE_PAY = "pay";// 支付回调
	public static final String CALLBACKTYPE_EXIT = "exit";// 退出游戏回调
	public static final String CALLBACKTYPE_LOGOUT = "logout";// 登出游戏回调
	public static final String CALLBACKTYPE_QUIT = "quit";// 关闭中心窗口回调
	public static final String CALLBACKTYPE_ISLOGIN = "isLogin";// 是否登录回调
	public static final String CALLBACKTYPE_ISREALNAMEAUTH = "isRealNameAuth";// 实名认证回调
	public static final String CALLBACKTYPE_AGREEMENTWITHLICENCE = "agreementWithLicence";// 用户协议回调
	public static final String CALLBACKTYPE_AGREEMENTWITHPRIVACY = "agreementWithPrivacy";// 隐私协议回调
	public static final String CALLBACKTYPE_ACCOUNTPROTECT = "accountProtect";// 视频实名信息回调
	public static final String CALLBACKTYPE_ACCOUNTINVALID = "AccountInvalid";// 用户信息过期回调
	public static final String CALLBACKTYPE_SHARE = "share";// 分享回调
	public static final String CALLBACKTYPE_GETUSERINFO = "getUserInfo";// 获取用户信息回调
	public static final String CALLBACKTYPE_CHANNELID = "channelId";// 获取渠道回调
	public static final String CALLBACKTYPE_FINGERPRINT = "fingerprint";// 获取指纹信息回调
	public static final String CALLBACKTYPE_SDKTYPE = "sdkType";// 获取SDK类型回调
	public static final String CALLBACKTYPE_GEETESTVIEW = "geetestView";// 极验回调

    /**
     * UnitySendMessage looks up the target object and method by name, so renaming either on the
     * Unity side stops all callbacks. Every message is logged first at debug level.
     */
    public static void unity3dSendMessage(String msg){
        Log.d(TAG, "send message to Unity3D, message data =" + msg);
        UnityPlayer.UnitySendMessage(Target_Camera, ONGSCSDKCALLBACK, msg);
    }
	
	/**
	 * Builds {"callbackType":type,"code":code,"data":dataObj}; for example callback("init", 10010,
	 * "init gamesdk success") sends {"callbackType":"init","code":10010,"data":"init gamesdk
	 * success"}. A Boolean stays a JSON boolean. With Android's JSONObject, a null dataObj removes
	 * the key, so "data" is then absent rather than null.
	 */
	public static void callback(String type, int code, Object dataObj) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("callbackType", type);
			jsonObj.put("code", code);
			jsonObj.put("data", dataObj);
			unity3dSendMessage(jsonObj.toString());
		} catch (Throwable tr) {
            tr.printStackTrace();
			Log.e(TAG, tr.getMessage(), tr);
		}
	}

	/**
	 * Sends the string unchanged, without the callbackType and code wrapper.
	 */
	public static void callback(String json) {
		unity3dSendMessage(json);
	}

}
