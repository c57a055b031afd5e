package com.ralnenor;

/**
 * The public name of the receipt callback; its two methods are MapResultCallback's.
 */
public interface ReceiptDataHandler extends MapResultCallback {
}
