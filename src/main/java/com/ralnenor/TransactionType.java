/*
 * Transaction kinds, each mapped to the single byte code that getValue returns; for example,
 * Refund gives 0x20.
 */
package com.ralnenor;

public enum TransactionType {
    Purchase((byte)0x00),
    Cash((byte)0x01),
    PurchaseWithCashback((byte)0x09),
    Refund((byte)0x20);

    private byte value;

    TransactionType(byte value) {
      this.value = value;
    }

    public byte getValue() {
      return this.value;
    }
}
