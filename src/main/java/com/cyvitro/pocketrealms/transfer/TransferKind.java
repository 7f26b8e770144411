/*
 * Tells whether a transfer endpoint carries items or fluids.
 */
package com.cyvitro.pocketrealms.transfer;

public enum TransferKind {
    ITEM,
    FLUID
}
