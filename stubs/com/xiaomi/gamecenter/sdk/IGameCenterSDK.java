// Stand-in for the game-center service app's AIDL interface (com.xiaomi.gamecenter.sdk.service).
// The service runs in this process here, so Stub is a plain local binder with no marshalling.
package com.xiaomi.gamecenter.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.xiaomi.adc.MiAdcError;
import com.xiaomi.gamecenter.sdk.account.MilinkAccountProps;
import com.xiaomi.gamecenter.sdk.entry.ErrorInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public interface IGameCenterSDK extends IInterface {

    /** 0 means connected. */
    int ConnServiceNew(MiAppInfo appInfo, String channelTag) throws RemoteException;

    void registCallback(IServiceCallback callback, String tag) throws RemoteException;

    void unregistCallBack(IServiceCallback callback, String tag) throws RemoteException;

    /** Null when there is no error to tell. */
    ErrorInfo getLastConnectError(String appId) throws RemoteException;

    /** errorCode 0 means paid, with the order id in message. */
    MiAdcError adcPay(MiBuyInfo buyInfo) throws RemoteException;

    MilinkAccountProps getMilinkProps(String appId) throws RemoteException;

    abstract class Stub extends Binder implements IGameCenterSDK {
        private static final String DESCRIPTOR = "com.xiaomi.gamecenter.sdk.IGameCenterSDK";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Null when the binder is null or is not this interface. */
        public static IGameCenterSDK asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IGameCenterSDK ? (IGameCenterSDK) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
