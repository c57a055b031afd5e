/*
 * Lists reader update states; toString gives lowercase names with spaces, so NOT_UPDATING prints
 * "not updating".
 */
package com.ralnenor.models;

import java.util.Locale;

/**
 * Reader Updating Types
 */
public enum ReaderUpdatingState {
    UNKNOWN,
    UPDATING,
    NOT_UPDATING;

    public String toString() {
        return this.name().toLowerCase(Locale.US).replace("_", " ");
    }
}
