// Stand-in for the game-center service SDK's app description, sent to the service on connect.
package com.xiaomi.gamecenter.sdk.entry;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.gamecenter.sdk.ScreenOrientation;

public class MiAppInfo implements Parcelable {
    /** Version code of the installed service, set before connecting. */
    public static long sServiceVerCode;

    private String appId;
    private String appKey;
    private ScreenOrientation orientation;
    private String sdkVerName;
    private String gameVerName;

    public MiAppInfo() {
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setOrientation(ScreenOrientation orientation) {
        this.orientation = orientation;
    }

    public void setSdkVerName(String sdkVerName) {
        this.sdkVerName = sdkVerName;
    }

    public void setGameVerName(String gameVerName) {
        this.gameVerName = gameVerName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(appKey);
        dest.writeString(orientation == null ? null : orientation.name());
        dest.writeString(sdkVerName);
        dest.writeString(gameVerName);
    }

    public static final Creator<MiAppInfo> CREATOR = new Creator<MiAppInfo>() {
        @Override
        public MiAppInfo createFromParcel(Parcel in) {
            MiAppInfo info = new MiAppInfo();
            info.appId = in.readString();
            info.appKey = in.readString();
            String orientation = in.readString();
            info.orientation = orientation == null ? null : ScreenOrientation.valueOf(orientation);
            info.sdkVerName = in.readString();
            info.gameVerName = in.readString();
            return info;
        }

        @Override
        public MiAppInfo[] newArray(int size) {
            return new MiAppInfo[size];
        }
    };
}
