/*
 * Robolectric tests of FxScript and Canvas2D on a 200x200 check pattern. Each drawn() call builds
 * a fresh FxScript from the app's assets, queues one JS command string, runs it, and draws on a
 * new pattern with the given landmark JSON. It returns the painted bitmap and the smoothing values
 * draw reports. Pixel positions follow testFace(): landmark coordinates times 200.
 */
package livekit.org.webrtc

import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FxScriptTest {
  private val assets: AssetManager get() = RuntimeEnvironment.getApplication().assets

  /**
   * All pixels in row-major order, so index i is x = i % width, y = i / width.
   */
  private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

  private fun drawn(commands: String, geometry: String?): Pair<Bitmap, FloatArray> {
    val fx = FxScript(assets)
    fx.commands.add(commands)
    fx.runCommands()
    val b = checks()
    return b to fx.draw(b, geometry, 0)
  }

  @Test
  fun paintsTheChosenEffectAtTheFaceAndReportsSmoothing() {
    val before = checks()
    val (blush, smooth) = drawn("ARFX.setEffect('blush');ARFX.setParams({smooth: 0.5});ARFX.setIntensity(0.8);", faceJson())
    // Smoothing is smooth times intensity first: 0.5 × 0.8 = 0.4.
    assertArrayEquals(floatArrayOf(0.4f, 2f, 0.1f), smooth, 1e-4f)
    // (76, 130) is landmark 50 at (0.38, 0.65) × 200, the left cheek; blush must raise its red by
    // more than 20.
    val cheek = blush.getPixel(76, 130)
    assertTrue(Color.red(cheek) > Color.red(before.getPixel(76, 130)) + 20)
    assertEquals(before.getPixel(2, 2), blush.getPixel(2, 2))
    // (124, 130) is landmark 280 at (0.62, 0.65), the right cheek, which must change as well.
    assertEquals(before.getPixel(124, 130) != blush.getPixel(124, 130), true)

    val (none, _) = drawn("ARFX.setEffect('none');", faceJson())
    assertArrayEquals(pixels(before), pixels(none))
    val (sticker, _) = drawn("ARFX.setEffect('sticker');", faceJson())
    // The sticker colour appears at (100, 40), 20 px above landmark 10 at (100, 60), while (100,
    // 110) on the face stays as it was.
    assertEquals(Color.rgb(142, 36, 170), sticker.getPixel(100, 40))
    assertEquals(before.getPixel(100, 110), sticker.getPixel(100, 110))
  }

  @Test
  fun reshapeMovesPixelsOnlyNearTheFaceParts() {
    val before = pixels(checks())
    for (part in listOf("Eyes", "Slim", "Nose")) {
      val (b, _) = drawn("ARFX.set$part(1);", faceJson())
      val after = pixels(b)
      val changed = before.indices.filter { before[it] != after[it] }
      assertTrue(part, changed.isNotEmpty())
      for (i in changed) {
        val x = i % 200; val y = i / 200
        assertTrue("$part moved ($x,$y)", x in 40..160 && y in 70..190)
      }
    }
    // With null geometry, neither the effect nor the reshape touches any pixel.
    val (noFace, _) = drawn("ARFX.setEffect('blush');ARFX.setEyes(1);", null)
    assertArrayEquals(before, pixels(noFace))
  }

  @Test
  fun aScriptThatFailsLeavesTheDefaults() {
    // The system assets are used here, so the effects script does not load. The assertions then
    // expect default smoothing (0, 0, 0.1), ready() false, a non-empty error and an untouched
    // bitmap.
    val fx = FxScript(Resources.getSystem().assets)
    val b = checks()
    assertArrayEquals(floatArrayOf(0f, 0f, 0.1f), fx.draw(b, faceJson(), 0), 0f)
    assertFalse(fx.ready())
    assertNotEquals("", fx.error)
    assertArrayEquals(pixels(checks()), pixels(b))
  }

  @Test
  fun canvasRules() {
    // rgba alpha 0.5 gives 128; three-digit hex doubles each digit; eight-digit hex puts alpha
    // last; colour names ignore case.
    assertEquals(Color.argb(128, 255, 0, 10), Canvas2D.parseColor("rgba(255, 0, 10, 0.5)"))
    assertEquals(Color.rgb(0xAA, 0xBB, 0xCC), Canvas2D.parseColor("#abc"))
    assertEquals(Color.argb(0x80, 0x11, 0x22, 0x33), Canvas2D.parseColor("#11223380"))
    assertEquals(Color.rgb(255, 0, 0), Canvas2D.parseColor("hsl(0, 100%, 50%)"))
    assertEquals(Color.BLUE, Canvas2D.parseColor("Blue"))

    val c = Canvas2D(assets)
    val main = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)
    c.bindMain(main)
    // Each command is an array whose second element picks the canvas or gradient id. The stops are
    // given with offset 1 first, yet red still shows at x 0 and blue at x 19.
    c.exec("""[["grad",1,"l",0,0,20,0],["stop",1,1,"#0000ff"],["stop",1,0,"#ff0000"],["fillStyle",0,"",1],["fillRect",0,0,0,20,10]]""")
    assertTrue(Color.red(main.getPixel(0, 5)) > 200 && Color.blue(main.getPixel(19, 5)) > 200)

    // The white fill is clipped to x 0..9, restore drops the clip, and green then covers x 15..19;
    // the assertions sample x 5, 12 and 17.
    c.exec("""[["fillStyle",0,"#000"],["fillRect",0,0,0,20,10],["save",0],["beginPath",0],["rect",0,0,0,10,10],["clip",0],
      ["fillStyle",0,"#fff"],["fillRect",0,0,0,20,10],["restore",0],["fillStyle",0,"#0f0"],["fillRect",0,15,0,5,10]]""")
    assertEquals(listOf(Color.WHITE, Color.BLACK, Color.GREEN), listOf(5, 12, 17).map { main.getPixel(it, 5) })

    // RGBA bytes of a 4x4 block at (18, 8): the first pixel is green, and x 20 and 21 in its first
    // row fall outside the 20-wide canvas, so bytes 8 to 15 read 0.
    val d = c.getImageData(0, 18, 8, 4, 4)
    assertEquals(listOf(0, 255, 0, 255), (0..3).map { d[it].toInt() and 255 })
    assertTrue((8 until 16).all { d[it].toInt() == 0 })
    // A block starting at (-2, -2): byte 0 and alpha byte 3 are off-canvas zeros, while bytes 40
    // to 43 are row 2, column 2, that is canvas pixel (0, 0), white and opaque.
    val e = c.getImageData(0, -2, -2, 4, 4)
    assertEquals(listOf(0, 0, 255, 255), listOf(e[0], e[3], e[40], e[43]).map { it.toInt() and 255 })

    // A 4x4 magenta canvas 2 is drawn as "c:2" scaled to 8x8 at the origin, so (3, 3) turns
    // magenta while (9, 3) keeps the earlier white.
    c.exec("""[["size",2,4,4],["fillStyle",2,"#f0f"],["fillRect",2,0,0,4,4],["img",0,"c:2",0,0,8,8]]""")
    assertEquals(Color.MAGENTA, main.getPixel(3, 3))
    assertEquals(Color.WHITE, main.getPixel(9, 3))

    // hue-rotate(120deg) turns the red canvas green when drawn; the test asks for green above 90
    // with red and blue below 20.
    c.exec("""[["fillStyle",2,"#f00"],["fillRect",2,0,0,4,4],["filter",0,"hue-rotate(120deg)"],["img",0,"c:2",0,0,4,4]]""")
    main.getPixel(1, 1).let { assertTrue(Color.green(it) > 90 && Color.red(it) < 20 && Color.blue(it) < 20) }
  }
}
