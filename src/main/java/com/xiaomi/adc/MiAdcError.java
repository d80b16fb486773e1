/*
 * Carries a payment error as an error code, a sub-code and a message. It moves through Parcelable,
 * with the three values written and read in the same order. toJsonStr and toString give text forms
 * of the same three values. Each method other than describeContents and the constructors first
 * asks PatchProxy.proxy and returns its result when isSupported.
 */
package com.xiaomi.adc;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import org.json.JSONException;
import org.json.JSONObject;

public class MiAdcError implements Parcelable {

    public static ChangeQuickRedirect changeQuickRedirect;

    final int errorCode;
    final int subErrorCode;
    final String message;

    /**
     * The sub-code is set to 0.
     */
    public MiAdcError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.subErrorCode = 0;
        this.message = message;
    }

    public MiAdcError(int code, int subErrorCode, String msg) {
        this.errorCode = code;
        this.subErrorCode = subErrorCode;
        this.message = msg;
    }

    /**
     * The message defaults to the empty string rather than null.
     */
    public MiAdcError(int retCode, int subErrorCode) {
        this.errorCode = retCode;
        this.subErrorCode = subErrorCode;
        this.message = "";
    }

    /**
     * Fields are read in writeToParcel's order: errorCode, subErrorCode, then message; changing
     * one order without the other mixes up the fields.
     */
    public MiAdcError(Parcel in) {
        errorCode = in.readInt();
        subErrorCode = in.readInt();
        message = in.readString();
    }

    /**
     * Uses the keys errorCode, subErrorCode and message. A null message leaves that key out,
     * because JSONObject.put with a null value removes the key. If put throws, the keys added so
     * far are still returned.
     */
    public String toJsonStr() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 200, new Class[0], String.class);
        if (result.isSupported) {
            return (String) result.result;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("subErrorCode", subErrorCode);
            jsonObject.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return jsonObject.toString();
    }

    /**
     * Rebuilds errors through the Parcel constructor; createFromParcel checks two proxy signatures
     * before doing so.
     */
    public static final Creator<MiAdcError> CREATOR = new Creator() {
        public static ChangeQuickRedirect changeQuickRedirect;

        @Override
        public Object createFromParcel(Parcel in) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{in}, this, changeQuickRedirect, false, 205, new Class[]{Parcel.class}, Object.class);
            if (result.isSupported) {
                return result.result;
            }
            PatchProxyResult typedResult = PatchProxy.proxy(new Object[]{in}, this, changeQuickRedirect, false, 203, new Class[]{Parcel.class}, MiAdcError.class);
            if (typedResult.isSupported) {
                return (MiAdcError) typedResult.result;
            }
            return new MiAdcError(in);
        }

        @Override
        public Object[] newArray(int size) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{size}, this, changeQuickRedirect, false, 204, new Class[]{Integer.TYPE}, Object[].class);
            if (result.isSupported) {
                return (Object[]) result.result;
            }
            return new MiAdcError[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (PatchProxy.proxy(new Object[]{dest, flags}, this, changeQuickRedirect, false, 201, new Class[]{Parcel.class, Integer.TYPE}, Void.TYPE).isSupported) {
            return;
        }
        dest.writeInt(errorCode);
        dest.writeInt(subErrorCode);
        dest.writeString(message);
    }

    @Override
    public String toString() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 202, new Class[0], String.class);
        if (result.isSupported) {
            return (String) result.result;
        }
        // subErrorCode is quoted in single quotes like message; for example, code 4509, sub-code 0
        // and message x give MiAdcError{errorCode=4509, subErrorCode='0', message='x'}.
        return "MiAdcError{" +
                "errorCode=" + errorCode +
                ", subErrorCode='" + subErrorCode + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
