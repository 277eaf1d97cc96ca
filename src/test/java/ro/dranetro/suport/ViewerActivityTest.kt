/*
 * End-to-end tests of ViewerActivity against the Centrala test server on loopback. Each test opens
 * MainActivity, fills the form and clicks a connect button. It then starts the viewer from the
 * intent that click produced and reads pixels or status text until the expected state appears. The
 * server answers every accepted message with a blue frame, drawing a yellow mark at the last tap
 * or move and a red one after a right tap, which is what the colour checks look for.
 */
package ro.dranetro.suport

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerActivityTest {

    private val centrala = Centrala(code = "ABCD", deviceId = "DEV1", pin = "1234", aclKey = "k1").up()

    @After
    fun down() = centrala.down()

    /** Fills MainActivity's form with a typed host, clicks [button] and starts the viewer it asks for. */
    private fun viewer(button: Int, vararg fields: Pair<Int, String>): ViewerActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The server field is typed first, so a server pair in fields overrides it.
        main.type(R.id.etServer to "127.0.0.1", *fields)
        main.findViewById<TextView>(button).performClick()
        // Builds the viewer from the exact intent MainActivity started, with all of its extras.
        return Robolectric.buildActivity(ViewerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun ScreenView.pixel(x: Float, y: Float): Int {
        val shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Renders the whole view to read a single pixel.
        draw(Canvas(shot))
        return shot.getPixel(x.toInt(), y.toInt())
    }

    /**
     * Loose thresholds, since JPEG compression shifts the server's colours (30,60,150),
     * (255,210,0) and (220,30,30).
     */
    private fun isBackground(c: Int) = Color.blue(c) > 110 && Color.red(c) < 80
    private fun isMark(c: Int) = Color.red(c) > 180 && Color.green(c) > 150 && Color.blue(c) < 90
    private fun isRightMark(c: Int) = Color.red(c) > 180 && Color.green(c) < 90

    private fun ScreenView.press(x: Float, y: Float, ms: Long) {
        // The press lasts ms milliseconds, so its length selects between a tap and a right tap.
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun sessionJoinShowsTheFrameAndTapsComeBack() {
        val screen = viewer(R.id.btnConnect, R.id.etCode to "abcd").findViewById<ScreenView>(R.id.screen)
        val y = screen.height / 2f
        // A blue centre shows that the join was accepted and the first frame was decoded.
        waitFor { isBackground(screen.pixel(screen.width / 2f, y)) }

        // A 100 ms press is a tap; the server redraws with a yellow mark at the same normalized
        // point.
        screen.press(screen.width * 0.25f, y, 100)
        waitFor { isMark(screen.pixel(screen.width * 0.25f, y)) }
        // An 800 ms press is a right tap, so the mark there turns red.
        screen.press(screen.width * 0.75f, y, 800)
        waitFor { isRightMark(screen.pixel(screen.width * 0.75f, y)) }
    }

    @Test
    fun deviceJoinIsAcceptedWhileAWrongCodeOrNoServerShowsTheError() {
        // A device join with matching id, PIN and ACL key is accepted.
        val screen = viewer(R.id.btnConnectDevice, R.id.etDevice to "dev1", R.id.etPin to "1234", R.id.etAclKey to "k1")
            .findViewById<ScreenView>(R.id.screen)
        waitFor { isBackground(screen.pixel(screen.width / 2f, screen.height / 2f)) }

        val status = viewer(R.id.btnConnect, R.id.etCode to "WXYZ").findViewById<TextView>(R.id.tvStatus)
        // onOpen clears the status before the error arrives, so this waits for non-empty text as
        // well.
        waitFor { status.text.toString() != "conectare…" && status.text.isNotEmpty() }
        // The server's error text stays after the close that follows it.
        assertEquals("acces refuzat", status.text.toString())

        // Nothing listens on port 9, so onError reports the refused connection.
        val refused = viewer(R.id.btnConnect, R.id.etServer to "127.0.0.1:9", R.id.etCode to "ABCD").findViewById<TextView>(R.id.tvStatus)
        waitFor { refused.text.toString() != "conectare…" }
        assertEquals("Connection refused", refused.text.toString())
    }
}
