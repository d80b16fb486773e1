/*
 * Hosts the game and passes activity results on to the QQ SDK. onCreate stores this instance in
 * two static fields, so the most recently created activity is the one they point to.
 * onActivityResult hands each result to Tencent together with the current QQ login activity's
 * listener.
 */
package com.syverel.archer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syverel.kok.qqapi.QQLoginActivity;
import com.tencent.tauth.Tencent;
import com.unity3d.player.UnityPlayer;

/**
 * The launcher: the activity the game runs in. SDK logins started from it (QQ) answer here.
 */
public class UnityPlayerActivity extends Activity {
    public static UnityPlayerActivity myActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myActivity = this;
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no current QQ login activity there is no listener to give the result to, so it goes
        // no further than super.
        if (QQLoginActivity.current != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, QQLoginActivity.current.loginListener);
        }
    }
}
