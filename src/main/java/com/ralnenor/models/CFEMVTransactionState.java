/*
 * Stages of an EMV transaction; toString swaps underscores for spaces, so WAITING_FOR_TAP prints
 * as "WAITING FOR TAP".
 */
package com.ralnenor.models;

public enum CFEMVTransactionState {
    UNKNOWN, NEW, WAITING_FOR_TAP, WAITING_FOR_DIP, WAITING_FOR_SWIPE, PENDING, APPROVED, DECLINED, FALLBACK, CANCELLED, ERRORED_OUT, ERROR, NO_PROCESS, PENDING_APPROVAL, PENDING_DENIAL, ICC_CARD_REMOVED;

    @Override
    public String toString() {
        return super.toString().replaceAll("_", " ");
    }
}
