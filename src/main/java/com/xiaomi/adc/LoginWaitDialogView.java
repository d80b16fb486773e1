/*
 * Holds the dialog's views and its one-shot close logic. The owner wires it with setDialog and
 * setOnCloseListener. Every way out goes through close, which removes the pending timeout message,
 * cancels the animation, dismisses the dialog if it is showing, then takes and clears the listener
 * before answering. The progress animator is built here but not started.
 */
package com.xiaomi.adc;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;

/**
 * The login-wait dialog's content, built in code: "<account>,登录中" over a filling progress bar,
 * and a "切换账号" (switch account) link. The link answers onResult(true); message 10000 (sent by
 * NoticeDialog after the wait) answers onResult(false). Either closes the dialog; only the first
 * answer counts.
 */
public class LoginWaitDialogView extends FrameLayout {
    public static ChangeQuickRedirect changeQuickRedirect;
    Animator loadingAnimator;
    TextView accountNameView;
    TextView loginStatusView;
    LinearLayout rootLayout;
    /**
     * Bound to the main looper, so message 10000 runs close on the UI thread whichever thread
     * sends it.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10000) {
                close(false);
            }
        }
    };
    private NoticeDialog dialog;
    private NoticeCallback onClose;

    public LoginWaitDialogView(Context context) {
        super(context);
        int pad = dp(20);
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.WHITE);
        rootLayout.setPadding(pad, pad, pad, pad);
        // A fixed 280dp panel centred in the frame; the rows inside it share that width.
        addView(rootLayout, new LayoutParams(dp(280), LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout line = new LinearLayout(context);
        accountNameView = text(context, Color.BLACK);
        // Kept to one line with an end ellipsis, so a long name is cut off rather than wrapped;
        // fitName sets how wide it may grow.
        accountNameView.setSingleLine();
        accountNameView.setEllipsize(TextUtils.TruncateAt.END);
        line.addView(accountNameView);
        loginStatusView = text(context, Color.BLACK);
        line.addView(loginStatusView);
        rootLayout.addView(line);

        MiProgressView progressView = new MiProgressView(context);
        progressView.setBackgroundColor(0xFFE0E0E0);
        rootLayout.addView(progressView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(4)));
        ((LinearLayout.LayoutParams) progressView.getLayoutParams()).topMargin = pad;
        // Animates "progress" from 0 to 100 every three seconds, repeating forever. ObjectAnimator
        // finds the setter by that name, so MiProgressView needs a setProgress(int).
        ObjectAnimator animator = ObjectAnimator.ofInt(progressView, "progress", 0, 100);
        animator.setDuration(3000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        loadingAnimator = animator;

        TextView switchView = text(context, 0xFF2A9DE0);
        switchView.setText("切换账号");
        switchView.setPadding(0, pad, 0, 0);
        switchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                close(true);
            }
        });
        rootLayout.addView(switchView);
    }

    void setDialog(NoticeDialog dialog) {
        this.dialog = dialog;
    }

    void setOnCloseListener(NoticeCallback onClose) {
        this.onClose = onClose;
    }

    /**
     * Run once the name is laid out: the name gives way (ellipsized) so that it and the status
     * stay on one line.
     */
    void fitName() {
        // Before layout every width is 0, so this check skips the call instead of setting a bad
        // limit.
        if (rootLayout.getWidth() > 0) {
            // Example: a 280dp root at density 2 is 560 px. Minus 40 px of padding on each side
            // and a 150 px status leaves a 330 px name limit.
            accountNameView.setMaxWidth(rootLayout.getWidth() - rootLayout.getPaddingLeft()
                    - rootLayout.getPaddingRight() - loginStatusView.getWidth());
        }
    }

    private void close(boolean switchAccount) {
        // Removing the message first stops a later timeout from running close again after a tap.
        handler.removeMessages(10000);
        loadingAnimator.cancel();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The listener is read and cleared before it is called, so a second tap, a late message or
        // a close from inside the callback finds none and does nothing.
        NoticeCallback callback = onClose;
        onClose = null;
        if (callback != null) {
            callback.onResult(switchAccount);
        }
    }

    private TextView text(Context context, int color) {
        TextView view = new TextView(context);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels, truncated; at density 2.75, dp(20) is 55.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
