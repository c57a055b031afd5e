/*
 * Lists the reader models, each tagged with a broad connection kind, audio jack or Bluetooth, and
 * a number used by the backend. Reader.setPreferredReader uses the broad kind to choose which
 * reader to build. Constants can be looked up by ordinal with fromInteger or by backend number,
 * and toString gives display labels.
 */
package com.ralnenor.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Payment Reader Types
 */
public enum ReaderType {
    UNKNOWN(BroadReaderType.UNKNOWN, 0),
    SHUTTLE_READER(BroadReaderType.AUDIOJACK, 1),
    BTMAG_READER(BroadReaderType.BLUETOOTH, 2),
    A100_READER(BroadReaderType.AUDIOJACK, 3),
    A200_READER(BroadReaderType.AUDIOJACK, 4),
    B550_READER(BroadReaderType.BLUETOOTH, 5),
    B500_READER(BroadReaderType.BLUETOOTH, 6),
    A250_READER(BroadReaderType.AUDIOJACK, 7),
    B200_READER(BroadReaderType.BLUETOOTH, 8),
    B250_READER(BroadReaderType.BLUETOOTH, 9);


    private final BroadReaderType broadReaderType;

    /**
     * In the shown constants this equals the ordinal, but fromBackendEnumeration matches on this
     * field alone, so the two lookups stay separate.
     */
    private final int backendEnumeration;

    ReaderType(BroadReaderType broadReaderType, int backendEnumeration) {
        this.broadReaderType = broadReaderType;
        this.backendEnumeration = backendEnumeration;
    }

    /**
     * Example: 5 gives B550_READER, while -1 or 10 gives the preferred fallback.
     */
    public static ReaderType fromInteger(int x, ReaderType preferred) {
        if (x >= 0 && x < values().length && values()[x] != null) {
            return values()[x];
        }
        return preferred;
    }

    /**
     * Returns null when no constant matches, for example 42.
     */
    public static ReaderType fromBackendEnumeration(int backendEnumeration) {
        for(ReaderType e : values()) {
            if(e.getBackendEnumeration() == backendEnumeration) return e;
        }
        return null;
    }

    public BroadReaderType getBroadReaderType() {
        return broadReaderType;
    }

    @Override
    public String toString() {
        // A constant without its own case falls through to the default "No Reader" label.
        switch (this) {
            case SHUTTLE_READER:
                return "Shuttle";
            case BTMAG_READER:
                return "BT Mag";
            case A100_READER:
                return "Element A100";
            case A200_READER:
                return "Eclipse A200";
            case B550_READER:
                return "Bold B550";
            case B500_READER:
                return "Bold B500";
            case A250_READER:
                return "Eclipse A250";
            case UNKNOWN:
            default:
                return "No Reader";
        }
    }

    /**
     * The result is the total number of constants, 10, whichever constant it is called on.
     */
    public int NumberOfReaderSupported() {
        return ReaderType.values().length;
    }

    public int getBackendEnumeration() {
        return backendEnumeration;
    }

    /**
     * Builds a new mutable list on each call, holding three audio-jack types.
     */
    public static List<ReaderType> getReaderTypes() {
        List<ReaderType> list = new ArrayList<>();
        list.add(SHUTTLE_READER);
        list.add(A100_READER);
        list.add(A200_READER);
        return list;
    }
}
