/*
 * An activity that shows a crash notice taken from its launching intent. onCreate builds a
 * FaultNoticeView, gives it a NoticeForwarder as its listener and, when the crashNotice extra is
 * present, copies the notice's title, content and link into it before setting it as the content
 * view. The forwarder passes close events and link URLs on to NoticeActions, giving the link
 * handler the application context.
 */
package com.xiaomi.adc;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

public class ViewFaultNoticeActivity extends Activity {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Created in onCreate and passed to setContentView there.
     */
    private FaultNoticeView faultNoticeView;
    SdkInitResponse.CrashNotice crashNotice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!PatchProxy.proxy(new Object[]{savedInstanceState}, this, changeQuickRedirect, false, 444, new Class[]{Bundle.class}, Void.TYPE).isSupported) {
            super.onCreate(savedInstanceState);
            if (!PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 445, new Class[0], View.class).isSupported) {
                FaultNoticeView view = new FaultNoticeView(this);
                faultNoticeView = view;

                view.setListener(new NoticeForwarder(this));
            }

            // Without the crashNotice extra, the view is shown with nothing filled in from a
            // notice.
            crashNotice = (SdkInitResponse.CrashNotice)getIntent().getSerializableExtra("crashNotice");
            SdkInitResponse.CrashNotice notice = crashNotice;
            if (notice != null) {
                FaultNoticeView noticeView = faultNoticeView;
                if (!PatchProxy.proxy(new Object[]{notice}, noticeView, FaultNoticeView.changeQuickRedirect,
                        false, 80, new Class[]{SdkInitResponse.CrashNotice.class}, Void.TYPE).isSupported) {
                    if (notice != null) {
                        noticeView.titleView.setText(notice.crashTitle);
                        noticeView.contentView.setText(notice.crashContent);
                        noticeView.contentUrl = notice.crashContentUrl;
                        // A null or empty crashContentUrl hides the link view; any other value
                        // shows it.
                        if (TextUtils.isEmpty(noticeView.contentUrl)) {
                            noticeView.linkView.setVisibility(View.GONE);
                        } else {
                            noticeView.linkView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // Set after the notice is copied in, so the first frame already shows its text.
            setContentView(faultNoticeView);
        }
    }

    @Override
    public void onResume() {
        if (!PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 446, new Class[0], Void.TYPE).isSupported) {
            super.onResume();
        }
    }

    @Override
    public void onDestroy() {
        if (!PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 447, new Class[0], Void.TYPE).isSupported) {
            super.onDestroy();
        }
    }

    /**
     * The back key is consumed and never reaches super.onKeyDown; other keys pass through.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{keyCode, event}, this, changeQuickRedirect, false, 448, new Class[]{Integer.TYPE, KeyEvent.class}, Boolean.TYPE);
        return proxy.isSupported ? (Boolean) proxy.result : keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * A static nested class that holds the activity explicitly and uses it only to reach the
     * application context.
     */
    static final class NoticeForwarder implements FaultNoticeListener {
        public static ChangeQuickRedirect changeQuickRedirect;

        final ViewFaultNoticeActivity activity;

        @Override
        public final void onNoticeClosed() {
            if (!PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 449, new Class[0], Void.TYPE).isSupported) {
                // Takes no context, and this activity is not finished from here.
                NoticeActions.handleClose();
            }
        }

        @Override
        public final void onNoticeAction(String url) {
            if (!PatchProxy.proxy(new Object[]{url}, this,
                    changeQuickRedirect, false, 450, new Class[]{String.class}, Void.TYPE).isSupported) {
                // Passes the application context, which outlives this activity, rather than the
                // activity itself.
                NoticeActions.handleAction(activity.getApplicationContext(), url);
            }
        }

        NoticeForwarder(ViewFaultNoticeActivity activity) {
            this.activity = activity;
        }
    }
}
