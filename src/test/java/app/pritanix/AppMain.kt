package app.pritanix

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start: the replacement server from stubs/ on loopback, then the app under Robolectric, its
 * host here (NibiApplication, then MainActivity with a launcher intent, or with the link given as
 * the first argument), and a PNG of what the screen shows.
 *
 *     mvn -B -q test-compile exec:exec@start [-Dlink=nibi://…]
 */
object AppMain {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        args.firstOrNull { it.isNotBlank() }?.let { System.setProperty(LINK, it) }
        val result = JUnitCore.runClasses(StartApp::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    const val LINK = "nibi.startLink"
}

/** Launches MainActivity the way the host does and draws its window into target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        println("AppMain: backend at ${TestApp.start()}")
        val link = System.getProperty(AppMain.LINK)
        val intent = if (link == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val out = File("target/start.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("StartApp: ${activity.intent.data ?: "launcher"} -> ${out.absolutePath}")
            }
        }
    }
}
