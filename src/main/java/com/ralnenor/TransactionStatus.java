/*
 * Transaction lifecycle states, from waiting for card entry through pending to approval, decline,
 * cancellation or error.
 */
package com.ralnenor;

public enum TransactionStatus {
    UNKNOWN, 
    NEW, 
    WAITING_FOR_DIP, 
    WAITING_FOR_SWIPE, 
    WAITING_FOR_TAP,
    WAITING_FOR_CONFIRMATION, 
    PENDING, 
    APPROVED, 
    DECLINED, 
    FALLBACK, 
    CANCELLED,
    ERRORED_OUT, 
    ERROR, 
    NO_PROCESS, 
    PENDING_APPROVAL, 
    PENDING_DENIAL,
    PENDING_ERROR
}
