package com.google.mediapipe.tasks.core;

import java.nio.ByteBuffer;

/** Stand-in for MediaPipe's BaseOptions: the model and the delegate. */
public class BaseOptions {
    public final ByteBuffer modelAssetBuffer;
    public final Delegate delegate;

    private BaseOptions(Builder b) {
        modelAssetBuffer = b.model;
        delegate = b.delegate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ByteBuffer model;
        private Delegate delegate = Delegate.CPU;

        public Builder setModelAssetBuffer(ByteBuffer model) {
            this.model = model;
            return this;
        }

        public Builder setDelegate(Delegate delegate) {
            this.delegate = delegate;
            return this;
        }

        /**
         * A missing model passes here; MediaPipe's build throws unless exactly one model source is
         * set.
         */
        public BaseOptions build() {
            return new BaseOptions(this);
        }
    }
}
