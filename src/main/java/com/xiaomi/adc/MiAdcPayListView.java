/*
 * A linear layout that shows an order's product name and price and offers two payment rows. Each
 * constructor runs initViews, which inflates the layout by resource name, sets each row's icon and
 * label, shows the account fuid from SessionManager, and makes each row report a fixed channel
 * code to the listener when clicked. bindOrder comes after construction: it stores the listener,
 * fills the name and price, and makes visible the rows whose codes appear in the order's
 * paymentList. The codes WXMWEB and ALIPAY are used both for matching and for reporting clicks.
 */
package com.xiaomi.adc;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;

import java.util.Locale;

/**
 * 选择支付方式
 */
public class MiAdcPayListView extends LinearLayout {
    public static ChangeQuickRedirect changeQuickRedirect;
    private TextView purchaseNameView;
    private TextView priceView;
    private View wxPayItem;
    private View aliPayItem;
    /**
     * Set only by bindOrder; both click handlers check it for null, so clicks before binding do
     * nothing.
     */
    private MiAdcPayListener payListener;

    public MiAdcPayListView(Context context) {
        super(context);
        initViews();
    }

    public MiAdcPayListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MiAdcPayListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Rows are only ever made visible here, never hidden, so binding a second order with fewer
     * methods keeps rows shown from the first.
     */
    public final void bindOrder(MiAdcOrder order, MiAdcPayListener listener) {
        if (PatchProxy.proxy(new Object[]{order, listener}, this,
                changeQuickRedirect, false, 271, new Class[]{MiAdcOrder.class,
                        MiAdcPayListener.class}, Void.TYPE).isSupported) {
            return;
        }
        payListener = listener;
        purchaseNameView.setText(order.productName);
        // feeValue must parse as a number of hundredths; for example, "1999" parses to 1999.0,
        // divides to 19.99 and is shown as 19.99元.
        float price = Float.parseFloat(order.feeValue) / 100.0F;
        // Locale.CHINA keeps the decimal separator a dot whatever the device locale.
        priceView.setText(String.format(Locale.CHINA, "%.2f元", price));
        int size = order.paymentList.length;

        // Codes other than the two known ones are ignored, and a duplicate code only sets the same
        // visibility again.
        for(int i = 0; i < size; ++i) {
            if (TextUtils.equals("WXMWEB", order.paymentList[i])) {
                wxPayItem.setVisibility(View.VISIBLE);
            } else if (TextUtils.equals("ALIPAY", order.paymentList[i])) {
                aliPayItem.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Every resource is resolved by name through ResourceHelper, so the inflated layout must
     * contain views named tv_purchase_name, tv_price, wx_pay_item, ali_pay_item and tv_fuid.
     */
    private void initViews() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect,
                false, 272, new Class[0], Void.TYPE).isSupported) {
            return;
        }

        inflate(getContext(), ResourceHelper.getLayoutId(getContext(), "mi_adc_fragment_pay_list"), this);
        purchaseNameView = (TextView)findViewById(ResourceHelper.getViewId(getContext(), "tv_purchase_name"));
        priceView = (TextView)findViewById(ResourceHelper.getViewId(getContext(), "tv_price"));
        wxPayItem = findViewById(ResourceHelper.getViewId(getContext(), "wx_pay_item"));
        // The row's icon and label are filled before its click listener is attached; the drawable
        // name selects the icon.
        setPaymentItem(wxPayItem, "mi_adc_mipay_payment_wx", "微信支付");
        wxPayItem.setOnClickListener(new View.OnClickListener() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public final void onClick(View view) {
                if (!PatchProxy.proxy(new Object[]{view}, this, changeQuickRedirect,
                        false, 274, new Class[]{View.class}, Void.TYPE).isSupported) {
                    if (payListener != null) {
                        // Reports the same code that bindOrder matches to show this row.
                        payListener.onPaymentSelected("WXMWEB");
                    }

                }
            }
        });

        aliPayItem = findViewById(ResourceHelper.getViewId(getContext(), "ali_pay_item"));
        this.setPaymentItem(this.aliPayItem, "mi_adc_mipay_payment_alipay", "支付宝");
        aliPayItem.setOnClickListener(new View.OnClickListener() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public final void onClick(View view) {
                if (!PatchProxy.proxy(new Object[]{view}, this,
                        changeQuickRedirect, false, 275, new Class[]{View.class}, Void.TYPE).isSupported) {
                    if (payListener != null) {
                        payListener.onPaymentSelected("ALIPAY");
                    }

                }
            }
        });

        ((TextView) findViewById(ResourceHelper.getViewId(getContext(), "tv_fuid")))
                .setText(String.format(Locale.getDefault(), "小米账号：%s", SessionManager.getInstance().account.fuid));
    }

    /**
     * Each payment row must contain child views named iv_logo and tv_name, which are looked up
     * within that row rather than the whole layout.
     */
    private void setPaymentItem(View view, String icon, String text) {
        if (!PatchProxy.proxy(new Object[]{view, icon, text},
                this, changeQuickRedirect, false, 273,
                new Class[]{View.class, String.class, String.class}, Void.TYPE).isSupported) {

            ((ImageView)view.findViewById(ResourceHelper.getViewId(getContext(), "iv_logo")))
                    .setImageResource(ResourceHelper.getDrawableId(getContext(), icon));
            ((TextView)view.findViewById(ResourceHelper.getViewId(getContext(), "tv_name"))).setText(text);
        }
    }
}
