package com.google.mediapipe.tasks.core;

/** Stand-in for MediaPipe's inference delegate choice. */
public enum Delegate { CPU, GPU }
