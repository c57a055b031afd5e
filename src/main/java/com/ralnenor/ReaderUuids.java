package com.ralnenor;

import java.util.UUID;

/**
 * GATT identifiers of the reader's data service.
 */
final class ReaderUuids {
    /** The characteristic the reader's acknowledgements are written to. */
    static final UUID ACK_CHARACTERISTIC_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
}
