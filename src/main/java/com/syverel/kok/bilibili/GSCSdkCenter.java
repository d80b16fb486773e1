/*
 * Static bridge that lets Unity drive the GSCPubCommon SDK singleton and get every result back
 * through GSCSdkCallBack. init stores the credentials in a fresh static instance and starts SDK
 * initialization on the main thread. isInit becomes true only in the SDK's success callback. Every
 * other method except showToast first checks sdk != null && sdk.isInit and does nothing at all
 * when that fails, with no callback. Unity must therefore call init and wait for an "init"
 * callback with code 10010 before using the rest. Success results carry StatusCode_Success;
 * failures pass the SDK's error code and message through.
 */
package com.syverel.kok.bilibili;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.bsgamesdk.android.callbacklistener.AccountCallBackListener;
import com.bsgamesdk.android.callbacklistener.BSGameSdkError;
import com.bsgamesdk.android.callbacklistener.CallbackListener;
import com.bsgamesdk.android.callbacklistener.ExitCallbackListener;
import com.bsgamesdk.android.callbacklistener.InitCallbackListener;
import com.bsgamesdk.android.callbacklistener.OrderCallbackListener;
import com.gsc.pub.GSCPubCommon;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GSCSdkCenter {

	/**
	 * Replaced on every init call, so a second init resets isInit to false until its own callback
	 * fires.
	 */
	private static GSCSdkCenter sdk = null;

	private String merchant_id;
	private String app_id;
	private String server_id;
	private String app_key;
	/**
	 * Written only by the init callbacks. These read the static sdk field when they fire, so a
	 * late callback from an earlier init sets the flag on whichever instance is current.
	 */
	private boolean isInit = false;

	public static void init(String merchant_id,String app_id, String server_id, String app_key) {
		sdk = new GSCSdkCenter();
		sdk.merchant_id = merchant_id;
		sdk.app_id = app_id;
		sdk.server_id = server_id;
		sdk.app_key = app_key;
		// Registered with the SDK only after init succeeds. The invalid-account notice is reported
		// with the success code, so Unity must tell it apart by type.
		final AccountCallBackListener accountListener = new AccountCallBackListener() {
			@Override
			public void onAccountInvalid() {
				GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_ACCOUNTINVALID,
						GSCSdkCallBack.StatusCode_Success, "account is invalid");
			}
		};
		// Passed to init and reported as "quit", unlike exit(), whose listener reports "exit".
		// Unity can thus tell an SDK-initiated close from the exit flow.
		final ExitCallbackListener exitListener = new ExitCallbackListener(){
			@Override
			public void onExit(){
				GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_QUIT, GSCSdkCallBack.StatusCode_Success, "will quit");
			}
		};
		// The SDK must be initialized on the main thread
		if (Looper.myLooper() == null || !Looper.getMainLooper().equals(Looper.myLooper())) {
			// post returns at once, so init returns before SDK initialization even starts. The
			// outcome arrives only through the "init" callback.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					GSCPubCommon.getInstance().init(
							UnityPlayer.currentActivity,
							sdk.merchant_id,
							sdk.app_id,
							sdk.server_id,
							sdk.app_key,
							new InitCallbackListener() {
								public void onSuccess() {
									sdk.isInit = true;
									GSCPubCommon.getInstance().setAccountListener(accountListener);
									GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_INIT,
											GSCSdkCallBack.StatusCode_Success, "init gamesdk success");
								}

								public void onFailed() {
									sdk.isInit = false;
									GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_INIT,
											10012, "init gamesdk failed");
								}
							},exitListener);
				}

			});
		} else {
			// Already on the main thread, so the SDK is initialized directly. This listener
			// duplicates the posted one above, and a change to either must be mirrored in the
			// other.
			GSCPubCommon.getInstance().init(
					UnityPlayer.currentActivity,
					sdk.merchant_id,
					sdk.app_id,
					sdk.server_id,
					sdk.app_key,
					new InitCallbackListener() {
						public void onSuccess() {
							sdk.isInit = true;
							GSCPubCommon.getInstance().setAccountListener(accountListener);
							GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_INIT,
									GSCSdkCallBack.StatusCode_Success, "init gamesdk success");
						}

						public void onFailed() {
							sdk.isInit = false;
							GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_INIT,
									10012, "init gamesdk failed");
						}
					},exitListener);
		}

	}

	/**
	 * Does nothing until init has succeeded. On success the data field is a JSON string nested
	 * inside the outer JSON, so Unity must parse it a second time.
	 */
	public static void login() {
		if (sdk != null && sdk.isInit) {
			GSCPubCommon.getInstance().login(new CallbackListener() {
				@Override
				public void onSuccess(Bundle bundle) {
					String uid = bundle.getString("uid");
					String username = bundle.getString("username");
					String accessKey = bundle.getString("access_token");
					String expireTime = bundle.getString("expire_times");
					String refreshToken = bundle.getString("refresh_token");
					// Bundle.getString returns null for a missing key, and putting null removes
					// the key, so absent fields are left out of the JSON rather than sent as null.
					String nickName = bundle.getString("nickname");

					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("uid", uid);
						jsonObj.put("username", username);
						jsonObj.put("access_token", accessKey);
						jsonObj.put("expire_times", expireTime);
						jsonObj.put("refresh_token", refreshToken);
						jsonObj.put("nickname", nickName);
					} catch (JSONException e) {
					}

					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_LOGIN, GSCSdkCallBack.StatusCode_Success,
							jsonObj.toString());
				}

				@Override
				public void onFailed(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_LOGIN,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}

				@Override
				public void onError(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_LOGIN,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}
			});
		}
	}

	public static void pay(long amount, String productOrderNo, String productName, String productDesc,
			int count, int exchange, String notifyUrl, String roleId, String roleName, String subject, String ext, String zoneName) {
		// All arguments go to the SDK unchanged and are not checked here.
		if (sdk != null && sdk.isInit) {
			GSCPubCommon.getInstance().pay(amount, productOrderNo, productName, productDesc, count, exchange,
					notifyUrl, roleId, roleName, subject, ext, zoneName, new OrderCallbackListener() {
						@Override
						public void onSuccess(String outTradeNo, String bsTradeNo) {
							JSONObject jsonObj = new JSONObject();
							try {
								// On success, data holds both trade numbers, for example
								// {"bs_trade_no":"…","out_trade_no":"…"} as a string, with code
								// 10010.
								jsonObj.put("bs_trade_no", bsTradeNo);
								jsonObj.put("out_trade_no", outTradeNo);
								GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_PAY,
										GSCSdkCallBack.StatusCode_Success, jsonObj.toString());
							} catch (JSONException e) {
							}
						}

						@Override
						public void onFailed(String outTradeNo, BSGameSdkError bsGameSdkError) {
							JSONObject jsonObj = new JSONObject();
							try {
								// On failure, the SDK error code becomes the outer code, and the
								// message travels with the order number inside data.
								jsonObj.put("message", bsGameSdkError.getErrorMessage());
								jsonObj.put("out_trade_no", outTradeNo);
								GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_PAY,
										bsGameSdkError.getErrorCode(), jsonObj.toString());
							} catch (JSONException e) {
							}
						}

						@Override
						public void onError(String outTradeNo, BSGameSdkError bsGameSdkError) {
							JSONObject jsonObj = new JSONObject();
							try {
								jsonObj.put("message", bsGameSdkError.getErrorMessage());
								jsonObj.put("out_trade_no", outTradeNo);
								GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_PAY,
										bsGameSdkError.getErrorCode(), jsonObj.toString());
							} catch (JSONException e) {
							}
						}
					});
		}
	}

	/**
	 * Neither this nor createRole sends anything back to Unity.
	 */
	public static void notifyZone(String serverId, String serverName, String roleId, String roleName) {
		if (sdk != null && sdk.isInit) {
			GSCPubCommon.getInstance().notifyZone(serverId, serverName, roleId, roleName);
		}
	}

	public static void createRole(String roleId, String roleName) {
		if (sdk != null && sdk.isInit) {
			GSCPubCommon.getInstance().createRole(roleId, roleName);
		}
	}

	/**
	 * stop and start switch the SDK heartbeat off and on for the current Unity activity. Neither
	 * reports back.
	 */
	public static void stop() {
		if (sdk != null && sdk.isInit) {
			GSCPubCommon.getInstance().stopHeart(UnityPlayer.currentActivity);
		}
	}

	public static void start() {
		if (sdk != null && sdk.isInit) {
			GSCPubCommon.getInstance().startHeart(UnityPlayer.currentActivity);
		}
	}

	/**
	 * The three getters read the value synchronously and call back at once. If the value is null,
	 * the "data" key is left out.
	 */
	public static void getSdkType() {
		if (sdk != null && sdk.isInit) {
			String sdkType = GSCPubCommon.getInstance().getSdkType();
			GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_SDKTYPE,
					GSCSdkCallBack.StatusCode_Success, sdkType);
		}
	}

	public static void getChannelId() {
		if (sdk != null && sdk.isInit) {
			String channelId = GSCPubCommon.getInstance().getChannelId(UnityPlayer.currentActivity);
			GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_CHANNELID,
					GSCSdkCallBack.StatusCode_Success, channelId);
		}
	}

	public static void getFingerprint() {
		if (sdk != null && sdk.isInit) {
			String fingerprint = GSCPubCommon.getInstance().getFingerprint();
			GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_FINGERPRINT,
					GSCSdkCallBack.StatusCode_Success, fingerprint);
		}
	}

	/**
	 * The "exit" callback is sent only if the SDK invokes onExit.
	 */
	public static void exit() {
		if (sdk != null && sdk.isInit) {
			GSCPubCommon.getInstance().exit(new ExitCallbackListener(){
				@Override
				public void onExit(){
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_EXIT, GSCSdkCallBack.StatusCode_Success, "user exit game");
				}
			});
		}
	}

	public static void checkLogin() {
		if (sdk != null && sdk.isInit) {
			GSCPubCommon.getInstance().isLogin(new CallbackListener() {
				@Override
				public void onSuccess(Bundle bundle) {
					// "logined" defaults to false when missing, and it reaches Unity as a JSON
					// boolean, not a string.
					boolean isLogin = bundle.getBoolean("logined", false);
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_ISLOGIN,
							GSCSdkCallBack.StatusCode_Success, isLogin);
				}

				@Override
				public void onFailed(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_ISLOGIN,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}

				@Override
				public void onError(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_ISLOGIN,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}
			});
		}
	}

	public static void isRealNameAuth() {
		if (sdk != null && sdk.isInit) {
			GSCPubCommon.getInstance().isRealNameAuth(new CallbackListener() {
				@Override
				public void onSuccess(Bundle bundle) {
					// Same shape as checkLogin: a boolean that defaults to false when the key is
					// missing.
					boolean isRealNameAuth = bundle.getBoolean("isRealNameAuth", false);
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_ISREALNAMEAUTH,
							GSCSdkCallBack.StatusCode_Success, isRealNameAuth);
				}

				@Override
				public void onFailed(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_ISREALNAMEAUTH,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}

				@Override
				public void onError(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_ISREALNAMEAUTH,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}
			});
		}
	}

	public static void logout() {
		if (sdk != null && sdk.isInit) {
			GSCPubCommon.getInstance().logout(new CallbackListener() {
				@Override
				public void onSuccess(Bundle bundle) {
					// A missing "tips" entry gives null, so the "data" key is left out.
					String tips = bundle.getString("tips");
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_LOGOUT,
							GSCSdkCallBack.StatusCode_Success, tips);
				}

				@Override
				public void onFailed(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_LOGOUT,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}

				@Override
				public void onError(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_LOGOUT,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}
			});
		}
	}

	public static void getUserInfo() {
		if (sdk != null && sdk.isInit) {
			GSCPubCommon.getInstance().getUserInfo(new CallbackListener() {
				@Override
				public void onSuccess(Bundle bundle) {
					String uid = bundle.getString("uid");
					String username = bundle.getString("username");
					String accessKey = bundle.getString("access_token");
					String expireTime = bundle.getString("expire_times");
					String refreshToken = bundle.getString("refresh_token");
					String lastLoginTime = bundle.getString("last_login_time");
					String avatar = bundle.getString("avatar");
					String sAvatar = bundle.getString("s_avatar");

					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("uid", uid);
						jsonObj.put("username", username);
						jsonObj.put("access_token", accessKey);
						jsonObj.put("expire_times", expireTime);
						jsonObj.put("refresh_token", refreshToken);
						// The key is camelCase here, while the bundle key and the other keys use
						// underscores, so Unity must read "lastLoginTime".
						jsonObj.put("lastLoginTime", lastLoginTime);
						jsonObj.put("avatar", avatar);
						jsonObj.put("s_avatar", sAvatar);
					} catch (JSONException e) {
					}

					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_GETUSERINFO, GSCSdkCallBack.StatusCode_Success,
							jsonObj.toString());
				}

				@Override
				public void onFailed(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_GETUSERINFO,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}

				@Override
				public void onError(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_GETUSERINFO,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}
			});
		}
	}

	public static void accountProtect() {
		if (sdk != null && sdk.isInit) {
			GSCPubCommon.getInstance().accountProtect(new CallbackListener() {
				@Override
				public void onSuccess(Bundle bundle) {
					// Forwards the bundle's "result" string as data without changes.
					String result = bundle.getString("result");
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_ACCOUNTPROTECT,
							GSCSdkCallBack.StatusCode_Success, result);
				}

				@Override
				public void onFailed(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_ACCOUNTPROTECT,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}

				@Override
				public void onError(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_ACCOUNTPROTECT,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}
			});
		}
	}

	public static void showAgreementWithLicence() {
		if (sdk != null && sdk.isInit) {
			GSCPubCommon.getInstance().showAgreementWithLicence(new CallbackListener() {
				@Override
				public void onSuccess(Bundle bundle) {
					// The bundle is ignored, and success always carries the fixed text "success".
					// The privacy agreement below works the same way.
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_AGREEMENTWITHLICENCE,
							GSCSdkCallBack.StatusCode_Success, "success");
				}

				@Override
				public void onFailed(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_AGREEMENTWITHLICENCE,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}

				@Override
				public void onError(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_AGREEMENTWITHLICENCE,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}
			});
		}
	}

	public static void showAgreementWithPrivacy() {
		if (sdk != null && sdk.isInit) {
			GSCPubCommon.getInstance().showAgreementWithPrivacy(new CallbackListener() {
				@Override
				public void onSuccess(Bundle bundle) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_AGREEMENTWITHPRIVACY,
							GSCSdkCallBack.StatusCode_Success, "success");
				}

				@Override
				public void onFailed(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_AGREEMENTWITHPRIVACY,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}

				@Override
				public void onError(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_AGREEMENTWITHPRIVACY,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}
			});
		}
	}

	public static void showGeetestView() {
		if (sdk != null && sdk.isInit) {
			GSCPubCommon.getInstance().showGeetestView(new CallbackListener() {
				@Override
				public void onSuccess(Bundle bundle) {
					String captchaType = bundle.getString("captcha_type");
					String imageToken = bundle.getString("image_token");
					String captchaCode = bundle.getString("captcha_code");
					String challenge = bundle.getString("challenge");
					String validate = bundle.getString("validate");
					String seccode = bundle.getString("seccode");
					String gtUserId = bundle.getString("gt_user_id");
					String captchaJson = bundle.getString("captcha_json");
					JSONObject jsonObj = new JSONObject();
					try {
						// Unlike login and getUserInfo, missing or empty values become "", so all
						// eight keys are always present in the data string.
						jsonObj.put("gt_user_id", TextUtils.isEmpty(gtUserId) ? "" : gtUserId);
						jsonObj.put("captcha_type", TextUtils.isEmpty(captchaType) ? "" : captchaType);
						jsonObj.put("image_token", TextUtils.isEmpty(imageToken) ? "" : imageToken);
						jsonObj.put("captcha_code", TextUtils.isEmpty(captchaCode) ? "" : captchaCode);
						jsonObj.put("challenge", TextUtils.isEmpty(challenge) ? "" : challenge);
						jsonObj.put("validate", TextUtils.isEmpty(validate) ? "" : validate);
						jsonObj.put("seccode", TextUtils.isEmpty(seccode) ? "" : seccode);
						jsonObj.put("captcha_json", TextUtils.isEmpty(captchaJson) ? "" : captchaJson);
					} catch (JSONException e) {
					}
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_GEETESTVIEW,
							GSCSdkCallBack.StatusCode_Success, jsonObj.toString());
				}

				@Override
				public void onFailed(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_GEETESTVIEW,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}

				@Override
				public void onError(BSGameSdkError bsGameSdkError) {
					GSCSdkCallBack.callback(GSCSdkCallBack.CALLBACKTYPE_GEETESTVIEW,
							bsGameSdkError.getErrorCode(), bsGameSdkError.getErrorMessage());
				}
			});
		}
	}

	/**
	 * Not guarded by isInit, so it works before init. It runs on the UI thread because Toast needs
	 * a looper, and any error while showing is swallowed without a callback.
	 */
	public static void showToast(final String message) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
				} catch (Throwable throwable) {

				}
			}
		});
	}


}
