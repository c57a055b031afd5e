package com.ralnenor;

import java.util.List;

/**
 * Helpers for reader frames and their TLVs.
 */
public class SdkUtils {

    /**
     * Copies length bytes of src from start.
     */
    public static byte[] subArray(byte[] src, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(src, start, result, 0, length);
        return result;
    }

    /**
     * Looks at the top level of the list only. Null when absent or when the list is null.
     */
    public static TlvNode findByTag(List<TlvNode> nodes, TlvTagType type) {
        if (nodes == null) {
            return null;
        }
        for (TlvNode node : nodes) {
            if (node.getTag().type == type) {
                return node;
            }
        }
        return null;
    }
}
