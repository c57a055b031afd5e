package com.ralnenor;

import android.content.Context;
import android.view.View;

/**
 * Looks resources up by name, and puts a view on a hardware layer for the length of an animation.
 */
public class ResourceHelper {

    public static int getIdentifier(Context context, String defType, String name) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public static int getResourceId(Context context, String defType, String name) {
        return getIdentifier(context, defType, name);
    }

    public static void prepareForAnimation(View view) {
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public static void finishAnimation(View view) {
        view.setLayerType(View.LAYER_TYPE_NONE, null);
    }
}
