/*
 * Card presence states, including inserted, tapped, awaiting removal and removed.
 */
package com.ralnenor;

public enum CardPresenceState {
    UNKNOWN, INSERTED, WAITING_FOR_REMOVAL, REMOVED, TAPPED
}
