/*
 * Holds a payment order's string fields and carries them between components as a Parcelable, or
 * builds them from JSON text. The Parcel constructor reads the same seven values in the same order
 * that writeToParcel writes them, and CREATOR rebuilds orders through that constructor. fromJson
 * fills the fields with optString, so a missing key gives an empty string, while paymentList stays
 * null unless a non-empty array is found. Most methods first ask PatchProxy and return its result,
 * skipping their own body, when it reports isSupported.
 */
package com.xiaomi.adc;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付订单
 */
public class MiAdcOrder implements Parcelable {
    /**
     * Passed to each PatchProxy.proxy call in this class; the anonymous CREATOR declares its own
     * field of the same name, which shadows this one inside it.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * 支付订单号
     */
    String orderId;

    /**
     * nonceStr
     */
    String nonceStr;

    /**
     * Copied from the displayName JSON key and carried in the parcel between nonceStr and
     * feeValue.
     */
    String displayName;

    /**
     * feeValue
     */
    String feeValue;

    /**
     * 游戏支持的支付方式列表
     */
    String[] paymentList;

    /**
     * 购买物品
     */
    String productName;

    /**
     * 游戏名
     */
    String gameName;


    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }


    /**
     * Used by fromJson, which assigns the fields directly; until then every field is null.
     */
    public MiAdcOrder() {
    }

    /**
     * Must read in exactly writeToParcel's order, with gameName before productName; reordering one
     * side alone would put values into the wrong fields.
     */
    public MiAdcOrder(Parcel from) {
        orderId = from.readString();
        nonceStr = from.readString();
        displayName = from.readString();
        feeValue = from.readString();
        // createStringArray gives null when a null array was written, so paymentList can come back
        // null.
        paymentList = from.createStringArray();
        gameName = from.readString();
        productName = from.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // When the patch handles the call, nothing is written here.
        if (PatchProxy.proxy(new Object[]{dest, flags}, this, changeQuickRedirect, false,
                229, new Class[]{Parcel.class, int.class}, void.class).isSupported) {
            return;
        }
        dest.writeString(orderId);
        dest.writeString(nonceStr);
        dest.writeString(displayName);
        dest.writeString(feeValue);
        dest.writeStringArray(paymentList);
        dest.writeString(gameName);
        dest.writeString(productName);
    }

    public static final Parcelable.Creator<MiAdcOrder> CREATOR = new Parcelable.Creator() {
        public static ChangeQuickRedirect changeQuickRedirect;

        @Override
        public final Object createFromParcel(Parcel parcel) {
            // Two proxy checks run in turn, one declared to return Object and one MiAdcOrder; the
            // order is built from the parcel only when neither is supported.
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{parcel}, this,
                    changeQuickRedirect, false, 233, new Class[]{Parcel.class}, Object.class);
            if (proxy.isSupported) {
                return proxy.result;
            }
            PatchProxyResult orderProxy = PatchProxy.proxy(new Object[]{parcel}, this,
                    changeQuickRedirect, false, 231, new Class[]{Parcel.class}, MiAdcOrder.class);
            if (orderProxy.isSupported) {
                return (MiAdcOrder) orderProxy.result;
            }
            return new MiAdcOrder(parcel);
        }

        @Override
        public final Object[] newArray(int size) {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{size}, this, changeQuickRedirect,
                    false, 232, new Class[]{int.class}, Object[].class);
            // Without a patch, returns a MiAdcOrder array of the requested length with every slot
            // null.
            return proxy.isSupported ? (Object[]) proxy.result : new MiAdcOrder[size];
        }
    };

    /**
     * Returns null when the text is not valid JSON or paymentList does not parse as an array.
     */
    public static MiAdcOrder fromJson(String json) {
        Object[] args = new Object[]{json};
        PatchProxyResult proxy = PatchProxy.proxy(args, (Object)null, changeQuickRedirect, true, 230, new Class[]{String.class}, MiAdcOrder.class);
        if (proxy.isSupported) {
            return (MiAdcOrder) proxy.result;
        } else {
            try {
                MiAdcOrder order = new MiAdcOrder();
                JSONObject jsonObject = new JSONObject(json);
                order.gameName = jsonObject.optString("gameName");
                order.orderId = jsonObject.optString("orderId");
                order.displayName = jsonObject.optString("displayName");
                order.feeValue = jsonObject.optString("feeValue");
                order.nonceStr = jsonObject.optString("nonceStr");
                order.productName = jsonObject.optString("productName");
                // The json parameter is reused for the paymentList value. optString gives the
                // array's JSON text when the value is an array, or an empty string when it is
                // absent, which leaves paymentList null; for example, ["WXMWEB","ALIPAY"] gives a
                // two-element array.
                json = jsonObject.optString("paymentList");
                if (!TextUtils.isEmpty(json)) {
                    JSONArray array = new JSONArray(json);
                    int count = array.length();
                    order.paymentList = new String[count];

                    for(int i=0; i< count; ++i) {
                        order.paymentList[i] = array.getString(i);
                    }
                }

                return order;
            } catch (JSONException e) {
                // Parse failures are only printed; the caller gets null.
                e.printStackTrace();
                return null;
            }
        }
    }
}
