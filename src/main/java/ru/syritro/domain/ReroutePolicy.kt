/*
 * Decides when to reroute from GPS fixes: each fix goes to shouldRequest, attempted is called
 * after a request, and reset drops the throttle.
 */
package ru.syritro.domain

import kotlin.math.max

/** Decides whether a live GPS fix represents lasting evidence for a new route. */
class ReroutePolicy {
    private var firstOffRouteAt: Long? = null
    private var lastFixAt: Long? = null
    private var lastAttemptAt: Long? = null
    private var samples = 0

    fun reliable(accuracyMeters: Double, ageMillis: Long): Boolean =
        accuracyMeters.isFinite() && accuracyMeters in 0.0..35.0 && ageMillis in 0..5_000

    fun shouldRequest(
        offsetMeters: Double,
        accuracyMeters: Double,
        ageMillis: Long,
        nowMillis: Long,
    ): Boolean {
        // The offset must exceed the larger of 60 m and twice the accuracy, so an accuracy of 35 m
        // needs more than 70 m.
        if (!reliable(accuracyMeters, ageMillis) ||
            !offsetMeters.isFinite() ||
            offsetMeters <= max(60.0, accuracyMeters * 2)
        ) {
            clearEvidence()
            return false
        }
        val fixAt = nowMillis - ageMillis
        val previousFix = lastFixAt
        // Fixes under 500 ms apart are skipped, while a fix that goes back in time or comes after
        // a gap of more than 5 s starts a new streak.
        if (previousFix != null && fixAt - previousFix in 0..499) return false
        if (previousFix == null || fixAt < previousFix || fixAt - previousFix > 5_000L) {
            clearEvidence()
            firstOffRouteAt = fixAt
        }
        lastFixAt = fixAt
        samples++
        val enduringMs = fixAt - (firstOffRouteAt ?: fixAt)
        // A request needs three fixes spanning at least 4 s and 20 s since the last attempt, so
        // fixes at 0, 2 and 4 s qualify.
        return samples >= 3 &&
            enduringMs >= 4_000L &&
            lastAttemptAt?.let { nowMillis - it >= 20_000L } != false
    }

    fun attempted(nowMillis: Long) {
        lastAttemptAt = nowMillis
        clearEvidence()
    }

    fun clearEvidence() {
        firstOffRouteAt = null
        lastFixAt = null
        samples = 0
    }

    fun reset() {
        clearEvidence()
        lastAttemptAt = null
    }
}
