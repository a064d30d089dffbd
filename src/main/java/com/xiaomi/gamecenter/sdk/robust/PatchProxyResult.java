/*
 * Holds what PatchProxy.a returns; a starts false and b starts null.
 */
package com.xiaomi.gamecenter.sdk.robust;

public class PatchProxyResult {

    /** True when a patch took the call. */
    public boolean a;

    /** The patch's result. */
    public Object b;
}
