/*
 * Imitates MediaPipe's face landmarker without any model: each detection returns at most one face,
 * built from the static face array at three floats per point.
 */
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for MediaPipe's face landmarker (native code, not served here). It runs no model:
 * it reports the face that the host has put in front of it ({@link #face}: MediaPipe's face
 * mesh layout, flat normalized x, y, z per point), and no face otherwise.
 */
public class FaceLandmarker {
    public static volatile float[] face;

    private final int numFaces;

    private FaceLandmarker(FaceLandmarkerOptions options) {
        numFaces = options.numFaces;
    }

    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        if (options.baseOptions == null || options.baseOptions.modelAssetBuffer == null) {
            throw new IllegalArgumentException("no model asset");
        }
        return new FaceLandmarker(options);
    }

    public FaceLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
        float[] f = face;
        List<List<NormalizedLandmark>> faces = new ArrayList<>();
        if (f != null && numFaces > 0) {
            List<NormalizedLandmark> pts = new ArrayList<>(f.length / 3);
            for (int i = 0; i + 2 < f.length; i += 3) pts.add(NormalizedLandmark.create(f[i], f[i + 1], f[i + 2]));
            faces.add(Collections.unmodifiableList(pts));
        }
        return new FaceLandmarkerResult(faces);
    }

    public void close() {}

    public static class FaceLandmarkerOptions {
        final BaseOptions baseOptions;
        final int numFaces;

        private FaceLandmarkerOptions(Builder b) {
            baseOptions = b.baseOptions;
            numFaces = b.numFaces;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private BaseOptions baseOptions;
            private int numFaces = 1;

            public Builder setBaseOptions(BaseOptions baseOptions) {
                this.baseOptions = baseOptions;
                return this;
            }

            /**
             * The running mode is ignored here, so detectForVideo works in any mode, unlike
             * MediaPipe, which rejects video calls outside VIDEO mode.
             */
            public Builder setRunningMode(RunningMode runningMode) {
                return this;
            }

            public Builder setNumFaces(int numFaces) {
                this.numFaces = numFaces;
                return this;
            }

            public Builder setOutputFaceBlendshapes(boolean outputFaceBlendshapes) {
                return this;
            }

            public FaceLandmarkerOptions build() {
                return new FaceLandmarkerOptions(this);
            }
        }
    }
}
