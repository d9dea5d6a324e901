/*
 * Forwards the SDK's IIdentifierListener callback to the wrapped object; if forwarding throws, an
 * empty string is put on its a member instead.
 */
package cn.jiguang.supp;

import cn.jiguang.y.a;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.supplier.IdSupplier;

public class MittIdSupplier implements IIdentifierListener {
    private a mittCall;

    public MittIdSupplier(a mittCall) {
        this.mittCall = mittCall;
    }

    @Override
    public void OnSupport(boolean isSupported, IdSupplier supplier) {
        try {
            // Catching Throwable, not just Exception, sends errors here to the empty-string path
            // too.
            mittCall.a(isSupported, supplier);
        } catch (Throwable e) {
            // Fall back to an empty result
            try {
                mittCall.a.put("");
            } catch (Throwable ignored) {
            }
        }
    }
}
