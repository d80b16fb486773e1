// Stand-in for the game-center SDK's hot-patch runtime: a small working replacement.
package com.xiaomi.gamecenter.sdk.robust;

import android.content.Context;

import java.util.Map;

/**
 * Supplies the patches for an app: the name of each patched class and its redirect.
 */
public interface PatchSource {

    Map<String, ChangeQuickRedirect> loadPatches(Context context);
}
