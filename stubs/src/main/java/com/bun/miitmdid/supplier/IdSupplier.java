package com.bun.miitmdid.supplier;

/** Stand-in for the MSA OAID SDK's identifier supplier: only the member that this module reads. */
public interface IdSupplier {
    String getOAID();
}
