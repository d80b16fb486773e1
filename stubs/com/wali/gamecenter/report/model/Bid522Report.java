// Stand-in for the game-center reporting SDK: the "app open" report (bid 522). send() logs it
// instead of uploading it.
package com.wali.gamecenter.report.model;

import android.content.Context;
import android.util.Log;

public class Bid522Report {
    public String ver;
    public String imei;
    private final String packageName;
    private final EXT ext = new EXT();
    private String appid;
    private String channelId;
    private String cpChannel;
    private String client;
    private String mid;
    private String bidImei;
    private String md5imei;
    private String udid;
    private String oaid;

    public Bid522Report(Context context) {
        packageName = context.getPackageName();
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setCpChannel(String cpChannel) {
        this.cpChannel = cpChannel;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public EXT getExt() {
        return ext;
    }

    public void setBidImei(String bidImei) {
        this.bidImei = bidImei;
    }

    public void setMd5imei(String md5imei) {
        this.md5imei = md5imei;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public void send() {
        Log.i("Bid522Report", "send " + this);
    }

    @Override
    public String toString() {
        return "bid=522 package=" + packageName + " appid=" + appid + " ver=" + ver + " channelId=" + channelId
                + " cpChannel=" + cpChannel + " client=" + client + " mid=" + mid + " imei=" + imei
                + " bidImei=" + bidImei + " md5imei=" + md5imei + " udid=" + udid + " oaid=" + oaid
                + " from=" + ext.from;
    }
}
