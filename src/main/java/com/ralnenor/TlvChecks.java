/*
 * Reports whether a node exists and has a non-null parsed value.
 */
package com.ralnenor;

public class TlvChecks {

    public static boolean hasValue(TlvNode node) {
        return node != null
                && node.getParsedValue() != null;
    }
}
