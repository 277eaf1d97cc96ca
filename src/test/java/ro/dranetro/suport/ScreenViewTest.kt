/*
 * Tests ScreenView alone by feeding synthetic MotionEvents to a 200x200 view that shows a 200x100
 * frame. The tests check which listener callbacks fire and with what values. Native graphics mode
 * makes JPEG decoding and pixel reads real. A second test has a frame arrive from another thread
 * during a draw and checks that the bitmap being drawn survives and the new frame shows
 * afterwards.
 */
package ro.dranetro.suport

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenViewTest {

    /**
     * Taps record their normalized coordinates as text, so the assertions check position as well
     * as kind.
     */
    private val events = mutableListOf<String>()
    /**
     * Holds the dy of the last wheel callback.
     */
    private var wheelDy = 0f

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** A 200x200 view showing a 200x100 frame: the image spans y 50..150, with bands above and below. */
    private val view = ScreenView(activity).apply {
        listener = object : ScreenView.Listener {
            override fun onMove(nx: Float, ny: Float) { events += "move" }
            override fun onTap(nx: Float, ny: Float, right: Boolean) { events += if (right) "right $nx $ny" else "tap $nx $ny" }
            override fun onWheel(dx: Float, dy: Float) { events += "wheel"; wheelDy = dy }
        }
        activity.setContentView(this, ViewGroup.LayoutParams(200, 200))
        // A black frame gives the view image content to map touches onto.
        setFrame(jpeg(Color.BLACK))
        // Runs anything setFrame posted to the main thread before a test touches the view.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun jpeg(color: Int): ByteArray {
        // Half as tall as the view, which leaves 50-pixel bands above and below the image.
        val frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    private fun touch(action: Int, ms: Long, vararg points: Pair<Float, Float>) {
        // Pointer ids run 0 to n-1, matching the pointer index.
        val props = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        // downTime is 0 and eventTime is ms, so ms is the elapsed time since the gesture began;
        // calling onTouchEvent directly skips dispatch.
        view.onTouchEvent(MotionEvent.obtain(0, ms, action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun gesture(vararg steps: () -> Unit): List<String> {
        // Clears events first, so each gesture returns only its own callbacks.
        events.clear(); steps.forEach { it() }; return events.toList()
    }

    @Test
    fun gestureRules() {
        val down = MotionEvent.ACTION_DOWN; val up = MotionEvent.ACTION_UP; val move = MotionEvent.ACTION_MOVE
        // (100, 75) maps to x 100/200 = 0.5 and y (75 - 50)/100 = 0.25, and a 100 ms hold is a
        // plain tap.
        assertEquals(listOf("tap 0.5 0.25"), gesture({ touch(down, 0, 100f to 75f) }, { touch(up, 100, 100f to 75f) }))
        // The same point held for 700 ms becomes a right tap.
        assertEquals(listOf("right 0.5 0.25"), gesture({ touch(down, 0, 100f to 75f) }, { touch(up, 700, 100f to 75f) }))
        // y 20 lies in the top band outside the image, so the press produces nothing.
        assertEquals(emptyList<String>(), gesture({ touch(down, 0, 100f to 20f) }, { touch(up, 100, 100f to 20f) }))
        // A press that moves reports one move and no tap on release.
        assertEquals(listOf("move"), gesture({ touch(down, 0, 20f to 100f) }, { touch(move, 50, 100f to 100f) }, { touch(up, 100, 100f to 100f) }))
        val twoFingers = gesture(
            { touch(down, 0, 50f to 100f) },
            { touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 50f to 100f, 150f to 100f) },
            { touch(move, 100, 50f to 110f, 150f to 110f) },
            { touch(up, 150, 50f to 110f) },
        )
        // The second finger's ACTION_POINTER_DOWN carries pointer index 1 in the action bits.
        // Moving both fingers 10 pixels down yields one wheel and no tap.
        assertEquals(listOf("wheel"), twoFingers)
        // A 10-pixel downward drag gives a dy of -12.
        assertEquals(-12f, wheelDy, 0.01f)
    }

    @Test
    fun aFrameFromTheSocketThreadWaitsUntilTheDrawnOneIsDone() {
        val shot = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        view.draw(object : Canvas(shot) {
            override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
                // Sets a new frame from another thread in the middle of drawing the current one.
                // Joining ensures setFrame has returned before the bitmap is checked.
                thread { view.setFrame(jpeg(Color.RED)) }.join()
                assertFalse("the bitmap being drawn was recycled", bitmap.isRecycled)
                super.drawBitmap(bitmap, src, dst, paint)
            }
        })
        // Lets any frame swap posted by setFrame run before redrawing.
        shadowOf(Looper.getMainLooper()).idle()
        view.draw(Canvas(shot))
        // The view's centre falls inside the image, so a strong red channel there means the red
        // frame replaced the black one.
        assertTrue("the new frame shows", Color.red(shot.getPixel(100, 100)) > 200)
    }
}
