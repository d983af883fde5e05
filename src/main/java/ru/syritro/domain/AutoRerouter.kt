/*
 * Decides when to request a new route toward the active destination, based on location fixes that
 * show the user has left the current route. Results go out through onRoute and state changes
 * through onState. start sets the target, and location then filters fixes through ReroutePolicy
 * and launches at most one routing coroutine at a time. pause and stop cancel that work. A
 * generation counter, together with a destination comparison, makes stale coroutines drop their
 * outcome.
 */
package ru.syritro.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class AutoRerouter(
    private val routing: RoutingProvider,
    private val scope: CoroutineScope,
    private val onRoute: (Route) -> Unit,
    private val onState: (RerouteState) -> Unit,
) {
    private val policy = ReroutePolicy()
    private var target: Coordinate? = null
    private var job: Job? = null
    /**
     * Bumped by pause and by each launched attempt; a coroutine applies its result only while its
     * captured value still matches.
     */
    private var generation = 0L
    var state = RerouteState.IDLE
        /**
         * onState fires only on a real change, so repeated IDLE assignments from pause stay
         * silent.
         */
        private set(value) {
            if (field == value) return
            field = value
            onState(value)
        }

    fun start(destination: Coordinate) {
        // Stopping first cancels any request for the previous destination and resets the policy.
        stop()
        target = destination
    }

    fun stop() {
        target = null
        pause()
        policy.reset()
    }

    fun pause() {
        // Incremented before cancel, because cancellation is cooperative and a running coroutine
        // may still reach its staleness check.
        generation++
        job?.cancel()
        job = null
        policy.clearEvidence()
        state = RerouteState.IDLE
    }

    fun location(position: Coordinate, offsetMeters: Double, accuracyMeters: Double, ageMillis: Long, nowMillis: Long) {
        val destination = target ?: return
        if (!policy.reliable(accuracyMeters, ageMillis)) {
            policy.clearEvidence()
            return
        }
        // Within 40 m of the route or 35 m of the destination counts as on track; an offset of 25
        // m ends a CALCULATING or FAILED state through pause.
        if (offsetMeters <= 40.0 || position.distanceMeters(destination) <= 35.0) {
            if (state != RerouteState.IDLE) pause() else policy.clearEvidence()
            return
        }
        if (job?.isActive == true || !policy.shouldRequest(offsetMeters, accuracyMeters, ageMillis, nowMillis)) {
            return
        }

        policy.attempted(nowMillis)
        val attemptGeneration = ++generation
        state = RerouteState.CALCULATING
        job = scope.launch {
            val route = try {
                routing.route(position, destination)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                if (attemptGeneration == generation && destination == target) {
                    state = RerouteState.FAILED
                }
                return@launch
            }
            // Throws if the job was cancelled while the route was being computed.
            ensureActive()
            // A newer request or a changed destination makes this result stale.
            if (attemptGeneration != generation || destination != target) return@launch
            policy.clearEvidence()
            onRoute(route)
            state = RerouteState.IDLE
        }
    }
}
