// Stand-in for the game-center service app's AIDL callback, through which the service reaches the
// game. In-process here, so Stub is a plain local binder.
package com.xiaomi.gamecenter.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IServiceCallback extends IInterface {

    boolean sendCommand(String command) throws RemoteException;

    /** The service asks the game to open one of the service's screens. */
    void startActivity(String packageName, String className, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements IServiceCallback {
        private static final String DESCRIPTOR = "com.xiaomi.gamecenter.sdk.IServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
