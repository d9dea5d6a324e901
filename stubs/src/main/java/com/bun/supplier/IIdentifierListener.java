package com.bun.supplier;

import com.bun.supplier.IdSupplier;

/** Stand-in for the MSA OAID SDK's listener interface: only the member that this module implements. */
public interface IIdentifierListener {
    void OnSupport(boolean isSupported, IdSupplier supplier);
}
