package com.xiaomi.gamecenter.sdk.robust;

/**
 * A hot patch, put in a class's changeQuickRedirect field.
 */
public interface ChangeQuickRedirect {

    /** Whether the patch takes this call. */
    boolean a(int methodNumber, Object current, Object[] params);

    /** The call, in place of the method; returns its result. */
    Object b(int methodNumber, Object current, Object[] params);
}
