package ro.dranetro.suport

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Pornirea aplicației: Robolectric îi ține loc de telefon. Ridică Centrala de test pe loopback, spune ce se
 * tastează, deschide MainActivity și salvează fereastra în target/start.png. `mvn -q test -Dtest=Start`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class Start {
    @Test
    fun start() {
        val centrala = Centrala(code = "ABCD", deviceId = "DEV1", pin = "1234").up()
        println("Centrala de test: ${centrala.ws} — cod sesiune ABCD, dispozitiv DEV1, PIN 1234 (sau „Găsește serverul”)")
        val window = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(shot))
        FileOutputStream("target/start.png").use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("fereastra: target/start.png")
        centrala.down()
    }
}
