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
    private FaultNoticeView faultNoticeView;
    SdkInitResponse.CrashNotice crashNotice;

    /**
     * The view is built in code and filled from the "crashNotice" extra; without that extra its
     * texts stay as the view sets them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!PatchProxy.proxy(new Object[]{savedInstanceState}, this, changeQuickRedirect, false, 444, new Class[]{Bundle.class}, Void.TYPE).isSupported) {
            super.onCreate(savedInstanceState);
            if (!PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 445, new Class[0], View.class).isSupported) {
                ViewFaultNoticeActivity context = this;
                FaultNoticeView view = new FaultNoticeView(context);
                faultNoticeView = view;

                view.setListener(new ViewFaultNoticeActivity$1(this));
            }

            crashNotice = (SdkInitResponse.CrashNotice)getIntent().getSerializableExtra("crashNotice");
            SdkInitResponse.CrashNotice notice = crashNotice;
            if (notice != null) {
                FaultNoticeView noticeView = faultNoticeView;
                SdkInitResponse.CrashNotice noticeData = notice;
                if (!PatchProxy.proxy(new Object[]{noticeData}, noticeView, FaultNoticeView.changeQuickRedirect,
                        false, 80, new Class[]{SdkInitResponse.CrashNotice.class}, Void.TYPE).isSupported) {
                    if (noticeData != null) {
                        String text = noticeData.crashTitle;
                        noticeView.titleView.setText(text);
                        text = noticeData.crashContent;
                        noticeView.contentView.setText(text);
                        noticeView.contentUrl = noticeData.crashContentUrl;
                        // The link is shown only for a non-empty URL; null or "" hides it.
                        if (TextUtils.isEmpty(noticeView.contentUrl)) {
                            noticeView.linkView.setVisibility(View.GONE);
                        } else {
                            noticeView.linkView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            setContentView((View)faultNoticeView);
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
     * Key code 4 is consumed and never reaches super.onKeyDown; other keys pass through.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{keyCode, event}, this, changeQuickRedirect, false, 448, new Class[]{Integer.TYPE, KeyEvent.class}, Boolean.TYPE);
        return proxy.isSupported ? (Boolean) proxy.result : keyCode == 4 ? true : super.onKeyDown(keyCode, event);
    }
}
