package com.ralnenor;

/**
 * Key-management events of the A200 engine, delivered only to a listener that implements
 * Callback.
 */
interface KeyManagementListener {
    interface Callback {
        void onMasterKeyInjected();

        void onKeyExchanged();

        void onIntegrityChecked();
    }
}
