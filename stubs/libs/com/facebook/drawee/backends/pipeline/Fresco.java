// Stand-in for Fresco (com.facebook.fresco): the app only calls Fresco.initialize(context), for the image viewer.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public final class Fresco {
    private static Context context;

    private Fresco() {
    }

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
