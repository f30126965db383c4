/*
 * Robolectric test of FaceTracker's asynchronous detection. FaceLandmarker.face sets the landmarks
 * detection reports, and warm() is polled until the status reads ready. A submit made while busy
 * is refused. Each accepted submit finishes on its own time, raising seq and clearing busy, then
 * publishes the landmarks as lm and as the JSON text lmJson.
 */
package livekit.org.webrtc

import android.graphics.Bitmap
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FaceTrackerTest {
  @Test
  fun publishesThePlacedFaceAndDropsFramesWhileBusy() {
    // -0.01 and 0.123456 show the JSON rounding: 0.123456 becomes 0.12346, while -0.01 and 0f
    // print as -0.01 and 0.0.
    val face = floatArrayOf(0.25f, 0.5f, -0.01f, 0.123456f, 0.7f, 0f)
    FaceLandmarker.face = face
    val tracker = FaceTracker(RuntimeEnvironment.getApplication())
    val bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)
    tracker.warm()
    until { tracker.status == "ready" }
    // While busy is set, submit refuses the frame and returns false.
    tracker.busy = true
    assertFalse(tracker.submit(bmp))
    tracker.busy = false

    assertTrue(tracker.submit(bmp))
    // Waiting on both seq and busy ensures the first result is published before lm is read.
    until { tracker.seq == 1 && !tracker.busy }
    assertArrayEquals(face, tracker.lm, 0f)
    assertEquals("[0.25,0.5,-0.01,0.12346,0.7,0.0]", tracker.lmJson)

    // With no face detected, lm becomes null and lmJson the empty string.
    FaceLandmarker.face = null
    assertTrue(tracker.submit(bmp))
    until { tracker.seq == 2 && !tracker.busy }
    assertNull(tracker.lm)
    assertEquals("", tracker.lmJson)
    tracker.close()
  }
}
