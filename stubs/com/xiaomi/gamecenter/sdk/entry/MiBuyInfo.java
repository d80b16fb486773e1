// Stand-in for the game-center service SDK's purchase description: what the game buys.
package com.xiaomi.gamecenter.sdk.entry;

import android.os.Parcel;
import android.os.Parcelable;

public class MiBuyInfo implements Parcelable {
    private String cpOrderId;
    private String productCode;
    private int count;

    public MiBuyInfo() {
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cpOrderId);
        dest.writeString(productCode);
        dest.writeInt(count);
    }

    public static final Creator<MiBuyInfo> CREATOR = new Creator<MiBuyInfo>() {
        @Override
        public MiBuyInfo createFromParcel(Parcel in) {
            MiBuyInfo info = new MiBuyInfo();
            info.cpOrderId = in.readString();
            info.productCode = in.readString();
            info.count = in.readInt();
            return info;
        }

        @Override
        public MiBuyInfo[] newArray(int size) {
            return new MiBuyInfo[size];
        }
    };
}
