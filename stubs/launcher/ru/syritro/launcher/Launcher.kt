// Launcher for runs of the app on this machine: the host's part only, not the app's code.
// Under Robolectric it starts MainActivity as Android starts the launcher activity, with the
// extras pointing at the local stand-in server of stubs/server (started here as one Python
// process on 127.0.0.1), stores that server as the offline-data address as the offline dialog
// would, grants location, feeds a few GPS fixes as a device would, idles the main looper, prints
// the texts the window shows and writes a PNG of the window.
package ru.syritro.launcher

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import ru.syritro.MainActivity
import ru.syritro.data.PackageServerAddress

/** The local stand-in server, one process per JVM, stopped when the JVM exits. */
object StubServer {
    val url: String
        @Synchronized get() = System.getProperty("poputi.stub.url") ?: start().also { System.setProperty("poputi.stub.url", it) }

    private fun start(): String {
        val process = ProcessBuilder("python3", "stubs/server/server.py", "--port", "0")
            .redirectError(File("target/stub-server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val first = process.inputStream.bufferedReader().readLine() ?: error("Стенд не запустился")
        return "http://127.0.0.1:" + first.removePrefix("PORT ").trim()
    }
}

/** What a device and its launcher do for the app. */
object Host {
    val application: Application get() = RuntimeEnvironment.getApplication()

    fun launch(
        styleUrl: String? = null,
        places: String = StubServer.url + "/api/interpreter",
        data: String? = null,
    ): ActivityController<MainActivity> {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        PackageServerAddress.set(application, StubServer.url)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(application, MainActivity::class.java.name)
            .putExtra("routing_url", StubServer.url)
            .putExtra("places_url", places)
        styleUrl?.let { intent.putExtra("style_url", it) }
        data?.let { intent.setAction(Intent.ACTION_VIEW).setData(android.net.Uri.parse(it)) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { running = it }
    }

    private var running: ActivityController<MainActivity>? = null

    /** Closes the running activity as Android does when it finishes. */
    fun finish() {
        running?.pause()?.stop()?.destroy()
        running = null
    }

    fun fix(latitude: Double, longitude: Double, bearing: Float = 90f, speed: Float = 20f, accuracy: Float = 5f, ageMillis: Long = 0) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude
            this.bearing = bearing; this.speed = speed; this.accuracy = accuracy
            time = System.currentTimeMillis() - ageMillis
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMillis * 1_000_000
        }
        shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // The app asks for a fix a second, so fixes come a second apart.
        idle(1_000)
    }

    /** Runs the main looper for [millis] of its clock, letting network threads answer meanwhile. */
    fun idle(millis: Long) {
        repeat((millis / 50).toInt().coerceAtLeast(1)) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** Idles until [done] holds, for at most [millis] of the looper's clock. */
    fun until(millis: Long = 20_000, done: () -> Boolean): Boolean {
        var left = millis
        while (!done()) {
            if (left <= 0) return false
            idle(100)
            left -= 100
        }
        return true
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf(String::isNotBlank))
        else -> listOfNotNull(view.contentDescription?.let { "[$it]" })
    }

    fun screenshot(root: View, file: File) {
        val width = root.width.takeIf { it > 0 } ?: 600
        val height = root.height.takeIf { it > 0 } ?: 1170
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-hdpi")
class Launcher {
    @Test
    fun start() {
        val activity = Host.launch().get()
        listOf(37.9000, 37.9005, 37.9010).forEach { Host.fix(55.7000, it) }
        Host.idle(3_000)
        val root = activity.window.decorView
        println("== Попути: окно ==")
        Host.texts(root).forEach(::println)
        val png = File(System.getProperty("poputi.png") ?: "target/poputi-start.png")
        Host.screenshot(root, png)
        println("== снимок окна: $png ==")
    }
}
