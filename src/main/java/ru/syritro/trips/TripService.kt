/*
 * Runs a foreground service that posts the device's position to a shared trip while trips.token is
 * set and trips.desiredSharing is true. onCreate shows the ongoing notification and starts a loop
 * that, every 5 s, confirms sharing once, posts the newest acceptable fix held in `fix` and calls
 * trips.state(). onStartCommand registers the GPS and network providers, which feed `fix` through
 * onLocationChanged. The "pause" action or a missing precondition stops the service, and onDestroy
 * removes updates, cancels the loop and sends a final sharing-off request on its own IO scope.
 */
package ru.syritro.trips

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.syritro.MainActivity

class TripService : Service(), LocationListener {
    /**
     * The main dispatcher means the loop and the location callbacks, which arrive on the main
     * looper that onStartCommand registers from, both touch `fix` on one thread without locking.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var locations: LocationManager
    private lateinit var trips: Trips
    /**
     * Set only after the first "/sharing" call returns, so a failed confirmation is retried on the
     * next pass and a successful one is not repeated for this service instance.
     */
    private var sharingConfirmed = false
    private var fix: Location? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        active = true
        trips = Trips(this)
        locations = getSystemService(LOCATION_SERVICE) as LocationManager
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            "trip_position",
            "Позиция в совместной поездке",
            NotificationManager.IMPORTANCE_LOW
        )
        manager.createNotificationChannel(channel)

        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, TripService::class.java).setAction("pause"),
            PendingIntent.FLAG_IMMUTABLE
        )
        // The notification's stop action sends "pause" back to onStartCommand.
        startForeground(
            31,
            Notification.Builder(this, "trip_position")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Попути · передача позиции")
                .setContentText("Позицию видят участники поездки. Нажмите для управления.")
                .setContentIntent(openIntent)
                .setOngoing(true)
                .addAction(
                    Notification.Action.Builder(null, "Остановить", stopIntent).build()
                )
                .build()
        )

        scope.launch {
            // Re-checked every 5 s, so clearing desiredSharing or the token ends the loop on its
            // next pass and falls through to stopSelf.
            while (isActive &&
                trips.token != null &&
                trips.desiredSharing
            ) {
                try {
                    if (!sharingConfirmed) {
                        trips.call("/sharing", trips.sharingBody(true))
                        sharingConfirmed = true
                    }
                    // Only report fixes that are at most 30 s old and accurate to 100 m
                    val bestFix = fix?.takeIf { location ->
                        val age = SystemClock.elapsedRealtimeNanos() -
                            location.elapsedRealtimeNanos
                        // Ages are in nanoseconds, and a negative age, where the fix's clock is
                        // ahead of now, is rejected too.
                        age in 0..30_000_000_000
                    }?.takeIf {
                        it.hasAccuracy() && it.accuracy <= 100f
                    }
                    if (bestFix != null) {
                        val telemetry = JSONObject()
                        // Speed counts only within 0 to 150 m/s and, when speed accuracy is
                        // reported, within 5 m/s of it; a 12 m/s fix with 8 m/s accuracy sends no
                        // speed.
                        val speedValid = bestFix.hasSpeed() &&
                            bestFix.speed.isFinite() &&
                            bestFix.speed in 0f..150f &&
                            (!bestFix.hasSpeedAccuracy() || bestFix.speedAccuracyMetersPerSecond <= 5f)
                        if (speedValid) {
                            telemetry.put("speedMps", bestFix.speed.toDouble())
                        }
                        // Bearing is sent only alongside a valid speed of at least 1 m/s.
                        if (speedValid && bestFix.speed >= 1f && bestFix.hasBearing() && bestFix.bearing.isFinite()) {
                            telemetry.put("bearingDeg", bestFix.bearing.toDouble())
                        }
                        // "at" turns Location.time from milliseconds to seconds, so 1234500
                        // becomes 1234.5.
                        trips.call(
                            "/position",
                            JSONObject()
                                .put("version", 1)
                                .put("telemetry", telemetry)
                                .put("lat", bestFix.latitude)
                                .put("lon", bestFix.longitude)
                                .put("accuracy", bestFix.accuracy.toDouble())
                                .put("at", bestFix.time / 1000.0)
                                .put("revision", trips.revision)
                        )
                    }
                    trips.state()
                } catch (failure: TripFailure) {
                    // A denied failure clears the stored trip and ends the service without
                    // retrying; any other failure is ignored and retried after the delay.
                    if (failure.denied) {
                        trips.clear()
                        stopSelf()
                        return@launch
                    }
                } catch (failure: CancellationException) {
                    // Rethrown so that scope.cancel in onDestroy ends the loop instead of being
                    // swallowed by the catch-all below.
                    throw failure
                } catch (_: Exception) {
                }
                delay(5000)
            }
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "pause") {
            trips.desiredSharing = false
            stopSelf()
            return START_NOT_STICKY
        }
        // Without the wish to share, a token, or fine location permission, the wish is cleared so
        // the service is not restarted into the same state.
        if (!trips.desiredSharing || trips.token == null ||
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            trips.desiredSharing = false
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            // Only providers enabled at start are registered, each at most every 3 s or 5 m, all
            // into this one listener.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { locations.isProviderEnabled(it) }
                .forEach {
                    locations.requestLocationUpdates(it, 3_000L, 5f, this)
                }
        } catch (_: SecurityException) {
            trips.desiredSharing = false
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        // Keeps whichever fix is newer by elapsed time, so a late network fix never replaces a
        // fresher GPS one.
        if (fix == null || location.elapsedRealtimeNanos > fix!!.elapsedRealtimeNanos) {
            fix = location
        }
    }

    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {
        // Disabling either provider drops the current fix, so the loop posts nothing until a new
        // fix arrives.
        fix = null
    }
    @Deprecated("Legacy callback")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onDestroy() {
        locations.removeUpdates(this)
        fix = null
        scope.cancel()
        active = false
        trips.desiredSharing = false
        // Body and token are read before the service is gone, and the request runs on a new scope
        // because `scope` is already cancelled; its failure is ignored.
        val body = trips.sharingBody(false)
        val membershipToken = trips.token
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (membershipToken != null)
                    trips.call("/sharing", body, membershipToken)
            } catch (_: Exception) {
            }
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Volatile so getRunning sees the value written from the main thread on any thread.
         */
        @Volatile
        private var active = false
        fun getRunning(): Boolean =
            active
    }
}
