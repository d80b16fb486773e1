/*
 * Obtains device identifiers by calling, through reflection, a provider class that may be absent
 * on the device. The static initializer loads and instantiates the provider once and looks up its
 * four identifier methods. getOaid hands the OAID method to invokeIdMethod, which calls it on the
 * shared instance. When the class or a method is missing, the null fields make invokeIdMethod
 * return null instead of throwing.
 */
package com.xiaomi.adc;

import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.lang.reflect.Method;

public final class IdentifierManager {

    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Filled in order by the static block. If a lookup fails, fields set before it keep their
     * values and the rest stay null, so if only getVAID were missing, the OAID method would still
     * be set.
     */
    private static Class<?> idProviderClass = null;
    private static Object idProvider = null;
    private static Method getUdidMethod = null;
    private static Method getOaidMethod = null;
    private static Method getVaidMethod = null;
    private static Method getAaidMethod = null;

    static {
        try {
            idProviderClass = Class.forName("com.android.id.impl.IdProviderImpl");
            idProvider = idProviderClass.newInstance();
            getUdidMethod = idProviderClass.getMethod("getUDID", Context.class);
            getOaidMethod = idProviderClass.getMethod("getOAID", Context.class);
            getVaidMethod = idProviderClass.getMethod("getVAID", Context.class);
            getAaidMethod = idProviderClass.getMethod("getAAID", Context.class);
        } catch (Exception e) {
            Log.w("IdentifierManager", "reflect exception! com.android.id.impl.IdProviderImpl not Found");
        }
    }

    public static String getOaid(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 88, new Class[]{Context.class}, String.class);
        if (proxyResult.isSupported) {
            return (String)proxyResult.result;
        } else {
            return invokeIdMethod(context, getOaidMethod);
        }
    }

    private static String invokeIdMethod(Context context, Method method) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context, method}, null, changeQuickRedirect, true, 91, new Class[]{Context.class, Method.class}, String.class);
        if (proxyResult.isSupported) {
            return (String)proxyResult.result;
        } else if (idProvider != null && method != null) {
            try {
                // Any failure here, including a non-String result failing the cast below, is
                // caught, logged and turned into null.
                Object ret = method.invoke(idProvider, context);
                if (ret != null) {
                    return (String)ret;
                }
            } catch (Exception e) {
                Log.w("IdentifierManager", "invoke exception!" + e.getMessage());
            }

            return null;
        } else {
            return null;
        }
    }
}
