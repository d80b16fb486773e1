// Stand-in for the game-center SDK's hot-patch runtime: a small working replacement.
package com.xiaomi.gamecenter.sdk.robust;

/**
 * A patch for one class. Every instrumented method asks it whether it replaces the method with
 * the given key, and if so lets it run in the method's place.
 */
public interface ChangeQuickRedirect {

    boolean isSupport(String methodKey, Object[] args);

    Object accessDispatch(String methodKey, Object[] args);
}
