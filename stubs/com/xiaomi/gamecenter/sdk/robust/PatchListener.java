// Stand-in for the game-center SDK's hot-patch runtime: a small working replacement.
package com.xiaomi.gamecenter.sdk.robust;

public interface PatchListener {

    void onPatchApplied(String className, boolean success);
}
