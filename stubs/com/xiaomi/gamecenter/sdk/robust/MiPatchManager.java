// Stand-in for the game-center SDK's hot-patch runtime: a small working replacement.
package com.xiaomi.gamecenter.sdk.robust;

import android.content.Context;

import java.util.Map;

/**
 * Installs each patch the source supplies into its class's static changeQuickRedirect field,
 * and tells the listener how each one went.
 */
public class MiPatchManager {

    public void init(Context context, PatchSource source, PatchListener listener) {
        for (Map.Entry<String, ChangeQuickRedirect> patch : source.loadPatches(context).entrySet()) {
            boolean success;
            try {
                Class.forName(patch.getKey()).getField("changeQuickRedirect").set(null, patch.getValue());
                success = true;
            } catch (ReflectiveOperationException e) {
                success = false;
            }
            listener.onPatchApplied(patch.getKey(), success);
        }
    }
}
