/*
 * Notified with the new state whenever card presence changes.
 */
package com.ralnenor;

public interface CardPresenceListener {
    public void onCardPresenceChanged(CardPresenceState presence);
}
