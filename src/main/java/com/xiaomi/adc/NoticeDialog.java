/*
 * An AlertDialog, styled by resource name, that fills the screen height over a dimmed backdrop,
 * plus a static helper that shows a login-waiting view in it. showLoginWaitDialog builds the view
 * and the dialog and shows the dialog before setting its content. It then fills in the account
 * name and status, starts the animation, and reads and increments a stored wait counter that
 * chooses the delay of a message sent to the view's handler. Each step with a patch entry asks
 * PatchProxy first and skips its body when the patch handles it.
 */
package com.xiaomi.adc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

public class NoticeDialog extends AlertDialog {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Stored by the constructor; the methods here read getContext() instead.
     */
    Context context;

    public static void showLoginWaitDialog(Activity context, NoticeCallback onClose) {
        if (!PatchProxy.proxy(new Object[]{context, onClose}, (Object)null,
                changeQuickRedirect, true, 283,
                new Class[]{Activity.class, NoticeCallback.class}, Void.TYPE).isSupported) {
            // A finishing or destroyed activity can no longer host a new window, so nothing is
            // created.
            if (context.isFinishing()) {
                return;
            }

            if (context.isDestroyed()) {
                return;
            }

            LoginWaitDialogView loginWaitDialogView = new LoginWaitDialogView(context);
            NoticeDialog loginWaitDialog = new NoticeDialog(context);
            loginWaitDialogView.setDialog(loginWaitDialog);
            loginWaitDialogView.setOnCloseListener(onClose);

            // Not cancelable, so the back key and outside taps do not dismiss it.
            loginWaitDialog.setCancelable(false);
            loginWaitDialog.show();

            // Set after show because AlertDialog installs its own content when it is first
            // created, which would replace a view set earlier.
            loginWaitDialog.setContentView(loginWaitDialogView);

            // 显示账号并开始等待动画
            if (!PatchProxy.proxy(new Object[0], loginWaitDialogView, LoginWaitDialogView.changeQuickRedirect,
                    false, 100, new Class[0], Void.TYPE).isSupported
                    && SessionManager.getInstance().account != null) {
                // Runs only when the session has an account; otherwise no animation starts and the
                // name and status keep the layout's text.
                loginWaitDialogView.loadingAnimator.start();
                String accountName = SessionManager.getInstance().account.nickname;
                if (TextUtils.isEmpty(accountName)) {
                    // An empty nickname falls back to the account uid as text.
                    accountName = String.valueOf(SessionManager.getInstance().account.uid);
                }
                String status;
                if (!TextUtils.isEmpty(accountName)) {
                    loginWaitDialogView.accountNameView.setText(accountName);
                    status = ",登录中";
                } else {
                    status = "登录中";
                }
                loginWaitDialogView.loginStatusView.setText(status);
                // Posted so fitName runs after the text just set has been laid out.
                loginWaitDialogView.rootLayout.post(loginWaitDialogView::fitName);
            }

            // 记录登录等待次数，超过4次后缩短延时
            if (!PatchProxy.proxy(new Object[0], loginWaitDialogView, LoginWaitDialogView.changeQuickRedirect,
                    false, 98, new Class[0], Void.TYPE).isSupported) {
                Context viewContext = loginWaitDialogView.getContext();
                PatchProxyResult countProxy = PatchProxy.proxy(new Object[]{viewContext, "login_wait_count"}, null,
                        PreferenceUtils.changeQuickRedirect, true, 395,
                        new Class[]{Context.class, String.class}, int.class);
                int waitCount;
                if (countProxy.isSupported) {
                    waitCount = (Integer) countProxy.result;
                } else if (viewContext != null && !TextUtils.isEmpty("login_wait_count")) {
                    waitCount = PreferenceUtils.getPreferences(viewContext).getInt("login_wait_count", 0);
                } else {
                    waitCount = -1;
                }
                // The count is read before it is incremented. The first wait reads 0 and writes 1,
                // so the 2000 ms delay starts once the stored count reaches 5, from the sixth wait
                // on. Without a context the count reads -1 and nothing is written.
                int delay = 3000;
                if (waitCount > 4) {
                    delay = 2000;
                }
                // Without a handler, the count is not written and no message is sent.
                if (loginWaitDialogView.handler != null) {
                    Context countContext = loginWaitDialogView.getContext();
                    int newCount = waitCount + 1;
                    if (!PatchProxy.proxy(new Object[]{countContext, "login_wait_count", newCount}, null,
                            PreferenceUtils.changeQuickRedirect, true, 396,
                            new Class[]{Context.class, String.class, int.class}, Void.TYPE).isSupported
                            && countContext != null && !TextUtils.isEmpty("login_wait_count")) {
                        SharedPreferences.Editor editor = PreferenceUtils.getPreferences(countContext).edit();
                        editor.putInt("login_wait_count", newCount);
                        // apply writes in the background, so the stored count may not yet be on
                        // disk when the message arrives.
                        editor.apply();
                    }
                    loginWaitDialogView.handler.sendEmptyMessageDelayed(10000, delay);
                }
            }
        }

    }

    public NoticeDialog(Context context) {
        // The style is looked up by name, so the host package must define MioNoticeDialog.
        super(context, ResourceHelper.getStyleId(context, "MioNoticeDialog"));
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!PatchProxy.proxy(new Object[]{savedInstanceState},
                this, changeQuickRedirect, false, 284, new Class[]{Bundle.class}, Void.TYPE).isSupported) {
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    public void show() {
        if (!PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 285, new Class[0], Void.TYPE).isSupported) {
            super.show();
            Window window = this.getWindow();
            // Set after super.show so these window settings override what the style applied.
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.getDecorView().setBackgroundColor(0);
            window.setGravity(Gravity.CENTER);
            window.setWindowAnimations(ResourceHelper.getStyleId(this.getContext(), "DialogAnimations"));
            window.setDimAmount(0.5F);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Full width and the full display height in pixels, for example 2340 on a 1080×2340
            // screen, so the dimmed window covers the screen and the content is centered in it.
            params.height = this.getContext().getResources().getDisplayMetrics().heightPixels;
            window.setAttributes(params);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }
}
