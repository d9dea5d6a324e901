package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

/** Stand-in for the MSA OAID SDK's listener interface: only the member that this module implements. */
public interface IIdentifierListener {
    void OnSupport(boolean isSupported, IdSupplier supplier);
}
