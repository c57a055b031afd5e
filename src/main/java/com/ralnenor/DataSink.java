/*
 * Base for outputs that take byte arrays through send and end with finish.
 */
package com.ralnenor;

abstract class DataSink {
    protected abstract void send(byte[] data);
    protected abstract void finish();
}
