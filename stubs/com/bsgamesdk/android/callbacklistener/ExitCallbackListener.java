// Stand-in for the bilibili game SDK (GSC): its callback interfaces.
package com.bsgamesdk.android.callbacklistener;

public interface ExitCallbackListener {

    void onExit();
}
