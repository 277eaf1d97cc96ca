package ro.dranetro.suport

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Afișează cadrele JPEG ale ecranului gazdei și raportează intrarea prin [Listener].
 *  • atingere = clic
 *  • apăsare lungă = clic-dreapta
 *  • cu 2 degete = scroll (roată); o simplă atingere cu 2 degete NU face clic
 *  • mișcare cu 1 deget = deplasare cursor
 * Coordonatele sunt raportate normalizat (0..1) peste zona afișată a imaginii.
 */
class ScreenView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /** Callback-uri de intrare (normalizate 0..1 + roata). */
    interface Listener {
        fun onMove(nx: Float, ny: Float)
        fun onTap(nx: Float, ny: Float, right: Boolean)
        fun onWheel(dx: Float, dy: Float)
    }

    var listener: Listener? = null

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var bmp: Bitmap? = null
    private val dst = RectF()

    // ── gestionare gesturi ────────────────────────────────────────────────
    private val density = resources.displayMetrics.density
    /**
     * About 8 dp, so the threshold is the same physical distance on any screen. At density 2.75 it
     * is 22 px.
     */
    private val touchSlop = 8f * density          // mișcare minimă ca să fie DRAG, nu clic
    private var downX = 0f
    private var downY = 0f
    private var downEventTime = 0L
    private var moved = false                      // s-a depășit slop-ul în acest gest
    private var scrollMode = false                 // gestul s-a transformat în scroll (2 degete)
    private var lastMoveTime = 0L
    private var lastScrollY = 0f
    private var lastScrollX = 0f
    private var lastScrollTime = 0L

    /** Centrul mediu al gestului (toate degetele). */
    private fun centerX(ev: MotionEvent): Float { var s = 0f; for (i in 0 until ev.pointerCount) s += ev.getX(i); return s / ev.pointerCount }
    private fun centerY(ev: MotionEvent): Float { var s = 0f; for (i in 0 until ev.pointerCount) s += ev.getY(i); return s / ev.pointerCount }

    /** Setează următorul cadru ecran (octeți JPEG). */
    fun setFrame(jpeg: ByteArray) {
        // An undecodable frame is dropped and the previous image stays shown. The old bitmap is
        // recycled only after the new one has decoded.
        val b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return
        // Frames may arrive from a thread other than the UI thread: the swap runs on the UI thread,
        // so onDraw never draws a recycled bitmap or a half-updated rectangle.
        post {
            bmp?.recycle()
            bmp = b
            computeRect()
            invalidate()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { super.onSizeChanged(w, h, ow, oh); computeRect() }

    /** Calculează dreptunghiul de afișare păstrând proporția imaginii (letterbox). */
    private fun computeRect() {
        val b = bmp ?: return
        // The rectangle cannot be sized before layout. onSizeChanged recomputes it once the view
        // has a size.
        if (width == 0 || height == 0) return
        // Example: a 1080x1920 view with a 1920x1080 frame gives s = 0.5625. The image is
        // 1080x607.5, with a top band of 656.25.
        val s = minOf(width.toFloat() / b.width, height.toFloat() / b.height)
        val w = b.width * s; val h = b.height * s
        val l = (width - w) / 2f; val t = (height - h) / 2f
        dst.set(l, t, l + w, t + h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.BLACK)
        val b = bmp ?: return
        canvas.drawBitmap(b, null, dst, paint)
    }

    /** Convertește coordonate ecran în coordonate normalizate 0..1 peste cadru. */
    private fun norm(x: Float, y: Float): Pair<Float, Float> {
        // Before the first frame is laid out the rectangle is empty; returning 0,0 avoids dividing
        // by zero.
        if (dst.width() <= 0 || dst.height() <= 0) return 0f to 0f
        val nx = ((x - dst.left) / dst.width()).coerceIn(0f, 1f)
        val ny = ((y - dst.top) / dst.height()).coerceIn(0f, 1f)
        return nx to ny
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y; downEventTime = ev.eventTime
                moved = false; scrollMode = false
                // Clearing this lets the first move past the slop be reported at once.
                lastMoveTime = 0L
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // al 2-lea deget apare → trecem în modul scroll de îndată
                if (ev.pointerCount >= 2) { scrollMode = true; lastScrollX = centerX(ev); lastScrollY = centerY(ev); lastScrollTime = ev.eventTime }
            }
            MotionEvent.ACTION_MOVE -> {
                if (scrollMode && ev.pointerCount >= 2) {
                    // scroll cu 2 degete: deplasarea centrului gestului, inversată
                    val cx = centerX(ev); val cy = centerY(ev)
                    // Scroll is sampled at most every 50 ms. Changes of 2 px or less are
                    // discarded, not accumulated, because the last position is still updated.
                    if (ev.eventTime - lastScrollTime >= 50) {
                        val deltaX = cx - lastScrollX; val deltaY = cy - lastScrollY
                        lastScrollX = cx; lastScrollY = cy; lastScrollTime = ev.eventTime
                        if (kotlin.math.abs(deltaX) > 2f || kotlin.math.abs(deltaY) > 2f) {
                            // Negated and scaled by 1.2: the fingers moving down 10 px gives a
                            // wheel dy of -12.
                            listener?.onWheel(-deltaX * 1.2f, -deltaY * 1.2f)
                        }
                    }
                    // Returning here keeps a two-finger scroll from also moving the cursor.
                    return true
                }
                // detectează mișcarea → e DRAG, nu clic
                if (kotlin.math.abs(ev.x - downX) > touchSlop || kotlin.math.abs(ev.y - downY) > touchSlop) moved = true
                if (moved && ev.eventTime - lastMoveTime >= 40) {   // ~25 fps mișcare cu 1 deget
                    lastMoveTime = ev.eventTime
                    val (nx, ny) = norm(ev.x, ev.y); listener?.onMove(nx, ny)
                }
            }
            MotionEvent.ACTION_UP -> {
                // A gesture that became a scroll never ends in a click.
                if (scrollMode) { scrollMode = false; return true }
                if (!moved) {
                    // atingere simplă (fără mișcare) → clic (lung = clic-dreapta)
                    val (nx, ny) = norm(ev.x, ev.y)
                    val durMs = ev.eventTime - downEventTime
                    // clic NUMAI dacă atingerea e pe imagine — ignorăm atingerile pe benzile din afara ei
                    val inside = !(ev.x < dst.left || ev.x > dst.right || ev.y < dst.top || ev.y > dst.bottom)
                    // A press longer than 650 ms is a right-click. It fires on release, not while
                    // the finger is held.
                    if (inside) listener?.onTap(nx, ny, durMs > 650)
                }
                // dacă s-a mutat (drag) → mișcarea a fost deja raportată; NU se face clic (ca pe un touchpad)
            }
        }
        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true
    }
}
