/*
 * Starts a payment from the game through the SDK's PayTask and tells Unity when it succeeds. Pay
 * switches to the game activity's UI thread, builds one shared PayActivity on first use and calls
 * PayAwake on it. PayAwake runs the blocking payV2 call on a new thread and posts the result map
 * to mHandler. The handler turns that map into a PayResult and messages Unity only when the status
 * matches.
 */
package com.syverel.archer.Pay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.syverel.archer.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class PayActivity extends AppCompatActivity {
    public static final String APPID = "YOUR_ALIPAY_APP_ID";

    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Determine resultStatus is 9000 to check if the payment was successful.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Only a matching status reaches the game, with an empty argument. A
                        // cancelled or failed payment sends nothing, so the game side cannot wait
                        // for a failure message.
                        UnityPlayer.UnitySendMessage("WXSDKTool", "PaySuccess", "");
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // Display successful messages
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        showAlert(UnityPlayerActivity.myActivity, "Payment success" + authResult);
                    } else {
                        showAlert(UnityPlayerActivity.myActivity, "Payment failed" + authResult);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    static PayActivity payActivity;
    /**
     * Replaces the shared instance. Pay also creates one on first use, so calling this first is
     * not required.
     */
    static void PayActivity(){
        payActivity = new PayActivity();
    }

    public static void Pay(String content){
        // The game calls from its own thread, which has no looper for an activity's handlers.
        UnityPlayerActivity.myActivity.runOnUiThread(() -> {
            if (payActivity == null){
                payActivity = new PayActivity();
            }
            // Every payment reuses this one instance and so shares its handler.
            payActivity.PayAwake(content);
        });
    }

    public void PayAwake(String content) {
        Log.e("用户系统签名加密", "__" + content);
        // Builds a separate PayTask only to log the SDK version; the payment itself uses another
        // one inside the runnable.
        Log.e("version--------------", new PayTask(UnityPlayerActivity.myActivity).getVersion());
        final String orderInfo = content;   // 订单信息

        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(UnityPlayerActivity.myActivity);
            Map<String, String> result = alipay.payV2(orderInfo, true);
            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            // Passes the result map to the handler's thread under the pay flag, where
            // handleMessage casts msg.obj back to a map.
            mHandler.sendMessage(msg);
        };
        // Must be called from child thread.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private static void showAlert(Context ctx, String info) {
        showAlert(ctx, info, null);
    }

    /**
     * onDismiss may be null, and the two-argument overload passes null. The Confirm button has no
     * listener of its own and only closes the dialog.
     */
    private static void showAlert(Context ctx, String info, DialogInterface.OnDismissListener onDismiss) {
        new AlertDialog.Builder(ctx)
                .setMessage(info)
                .setPositiveButton("Confirm", null)
                .setOnDismissListener(onDismiss)
                .show();
    }

}
