/*
 * Same forwarding and empty-string fallback as MittIdSupplier, but for the listener and supplier
 * types in the com.bun.supplier package.
 */
package cn.jiguang.supp;

import cn.jiguang.z.a;

import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

public class MittIdSupplierv2 implements IIdentifierListener {
    private a mittCall;

    public MittIdSupplierv2(a mittCall) {
        this.mittCall = mittCall;
    }

    @Override
    public void OnSupport(boolean isSupported, IdSupplier supplier) {
        try {
            mittCall.a(isSupported, supplier);
        } catch (Throwable e) {
            // Fall back to an empty result
            try {
                // A failure in this fallback put is swallowed, so nothing propagates back to the
                // SDK caller.
                mittCall.a.put("");
            } catch (Throwable ignored) {
            }
        }
    }
}
