package com.ralnenor;

import java.util.List;

/**
 * Finds a tag anywhere in a TLV tree.
 */
public class TlvSearch {

    /**
     * Depth first, so a tag nested in a template is found too. Null when absent.
     */
    public static TlvNode find(List<TlvNode> nodes, TlvTagType type) {
        if (nodes == null) {
            return null;
        }
        for (TlvNode node : nodes) {
            if (node.getTag().type == type) {
                return node;
            }
            TlvNode found = find(node.getChildren(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
