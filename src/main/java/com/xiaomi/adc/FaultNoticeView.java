/*
 * Builds the fault notice layout in its constructor: a white vertical panel with four children
 * stacked top to bottom. The two clickable children report to a single listener. The view only
 * forwards taps and leaves the resulting actions to whoever set the listener. contentUrl is a
 * plain field that the link reads at tap time.
 */
package com.xiaomi.adc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;

/**
 * The fault notice screen, built in code: a title, the content, a link to contentUrl (hidden until
 * the activity sets a URL) and a close button.
 */
public class FaultNoticeView extends LinearLayout {
    public static ChangeQuickRedirect changeQuickRedirect;
    final TextView titleView;
    final TextView contentView;
    final TextView linkView;
    final Button closeView;
    String contentUrl;
    private FaultNoticeListener listener;

    public FaultNoticeView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // 24dp converted to pixels by screen density, for example 72 px at density 3. The same
        // value is reused as the content's top and bottom padding.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.BLACK);
        addView(titleView);

        contentView = new TextView(context);
        contentView.setTextSize(16);
        contentView.setTextColor(Color.DKGRAY);
        contentView.setPadding(0, padding, 0, padding);
        addView(contentView);

        linkView = new TextView(context);
        linkView.setText("查看详情");
        linkView.setTextColor(Color.rgb(0x33, 0x77, 0xdd));
        linkView.setPaintFlags(linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // GONE takes no space, so until the link is shown the close button sits directly under the
        // content.
        linkView.setVisibility(GONE);
        linkView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes contentUrl as it is at the moment of the tap, so setting the field
                    // later needs no rebinding. Before it is set, the value passed is null.
                    listener.onNoticeAction(contentUrl);
                }
            }
        });
        addView(linkView);

        closeView = new Button(context);
        closeView.setText("关闭");
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before setListener, or after a null listener is set, does nothing.
                if (listener != null) {
                    listener.onNoticeClosed();
                }
            }
        });
        addView(closeView);
    }

    void setListener(FaultNoticeListener listener) {
        this.listener = listener;
    }
}
