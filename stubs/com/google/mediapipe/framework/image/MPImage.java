package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** Stand-in for MediaPipe's image container (MediaPipe is native code, not served here). */
public class MPImage {
    final Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
