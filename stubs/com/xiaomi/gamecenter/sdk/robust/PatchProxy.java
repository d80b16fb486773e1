// Stand-in for the game-center SDK's hot-patch runtime: a small working replacement.
package com.xiaomi.gamecenter.sdk.robust;

public class PatchProxy {

    /**
     * Never returns null. Without a redirect the method is not patched and its own body runs.
     * Otherwise the redirect is asked by the method's number; for an instance method the receiver
     * comes first in the arguments it gets.
     */
    public static PatchProxyResult proxy(Object[] args, Object current, ChangeQuickRedirect redirect,
                                         boolean isStatic, int methodNumber, Class[] paramTypes, Class returnType) {
        PatchProxyResult result = new PatchProxyResult();
        if (redirect == null) {
            return result;
        }
        Object[] all = args;
        if (!isStatic) {
            all = new Object[args.length + 1];
            all[0] = current;
            System.arraycopy(args, 0, all, 1, args.length);
        }
        String key = String.valueOf(methodNumber);
        if (redirect.isSupport(key, all)) {
            result.isSupported = true;
            result.result = redirect.accessDispatch(key, all);
        }
        return result;
    }
}
