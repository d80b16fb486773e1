// Stand-in for the game-center service app (package com.xiaomi.gamecenter.sdk.service), a host
// program the SDK binds to pay through. A run or test installs it under that package and binds
// this service's binder. Like the other billing stand-ins it answers unpaid unless a test sets
// paid.
package com.xiaomi.gamecenter.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.xiaomi.adc.MiAdcError;
import com.xiaomi.gamecenter.sdk.IGameCenterSDK;
import com.xiaomi.gamecenter.sdk.IServiceCallback;
import com.xiaomi.gamecenter.sdk.account.MilinkAccountProps;
import com.xiaomi.gamecenter.sdk.entry.ErrorInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;
import java.util.List;

public class GameCenterService extends Service {
    private static final String TAG = "GameCenterService";
    /** Set by a test to have adcPay answer paid. */
    public static boolean paid;
    /** The user signed in to the service, 0 when nobody is. */
    public static long signedInUuid;

    MiAppInfo appInfo;
    final List<IServiceCallback> callbacks = new ArrayList<>();

    private final IGameCenterSDK.Stub binder = new IGameCenterSDK.Stub() {
        @Override
        public int ConnServiceNew(MiAppInfo info, String channelTag) {
            appInfo = info;
            return 0;
        }

        @Override
        public void registCallback(IServiceCallback callback, String tag) {
            callbacks.add(callback);
        }

        @Override
        public void unregistCallBack(IServiceCallback callback, String tag) {
            callbacks.remove(callback);
        }

        @Override
        public ErrorInfo getLastConnectError(String appId) {
            return null;
        }

        @Override
        public MiAdcError adcPay(MiBuyInfo buyInfo) {
            Log.i(TAG, "adcPay " + buyInfo.getCpOrderId() + " " + buyInfo.getProductCode() + " x" + buyInfo.getCount()
                    + (paid ? ": paid" : ": not paid"));
            if (paid) {
                return new MiAdcError(0, "service_" + buyInfo.getCpOrderId());
            }
            return new MiAdcError(103016, "order not paid");
        }

        @Override
        public MilinkAccountProps getMilinkProps(String appId) {
            return signedInUuid == 0 ? null : new MilinkAccountProps(signedInUuid);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
