// Stand-in for Unity's engine player: the activity the game runs in, and the messages the Java side
// sends to the game's scripts. Each message is printed as one line, which is how a run reads what the game gets.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent, as "object|method|payload", for tests. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String payload) {
        messages.add(gameObject + "|" + method + "|" + payload);
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + payload);
    }
}
