/*
 * Sends a method call to a hot patch. The method passes its arguments, its instance, its class's
 * changeQuickRedirect field and its own number, then checks the result's a.
 */
package com.xiaomi.gamecenter.sdk.robust;

public class PatchProxy {

    /** Hands the call to redirect when it takes it; else a is false and the method runs as written. */
    public static PatchProxyResult a(Object[] params, Object current, ChangeQuickRedirect redirect, boolean isStatic,
            int methodNumber, Class<?>[] paramTypes, Class<?> returnType) {
        PatchProxyResult result = new PatchProxyResult();
        // With no patch installed, a stays false and b null, so the caller runs its own body.
        if (redirect != null && redirect.a(methodNumber, current, params)) {
            result.a = true;
            result.b = redirect.b(methodNumber, current, params);
        }
        return result;
    }
}
