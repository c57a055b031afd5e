/*
 * Stores the Context given to its constructor in a private field.
 */
package com.ralnenor;

import android.content.Context;

public class ReaderContextHolder {
    private Context context;

    public ReaderContextHolder(Context context) {
        this.context = context;
    }
}
