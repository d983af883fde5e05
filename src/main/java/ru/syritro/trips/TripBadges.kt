/*
 * Places each trip member ahead of, near or behind our own position along a shared route and
 * returns the badges sorted. calculate is the entry point and keeps per-member route projections
 * across calls, keyed by the member's last position. The cache is only valid for one
 * RouteProgress, so it is cleared whenever an unequal progress is passed. project rejects matches
 * that are ambiguous where the route passes the same spot twice. relativeTime and aligned add a
 * catch-up estimate only when both speeds and headings fit the route.
 */
package ru.syritro.trips

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import ru.syritro.domain.Coordinate
import ru.syritro.domain.RouteProgress
import ru.syritro.domain.RouteProjection
import ru.syritro.domain.distanceMeters

class TripBadges {
    private var route: RouteProgress? = null
    /**
     * Maps member id to the position last projected and its result, where null means unmatched.
     */
    private val projections = mutableMapOf<String, Pair<Coordinate, RouteProjection?>>()

    fun calculate(
        members: List<TripMember>,
        progress: RouteProgress?,
        from: RouteProjection?,
        now: Long,
        ourSpeedMps: Double? = null,
        ourBearingDeg: Double? = null,
    ): List<TripBadge> {
        if (route != progress) {
            route = progress
            projections.clear()
        }
        // Drops cache entries for members who are no longer in the list.
        projections.keys.retainAll(members.map { it.id }.toSet())
        val result = members.map { member ->
            when {
                !member.sharing -> TripBadge(member, TripBadgeStatus.PAUSED)
                member.position == null -> TripBadge(member, TripBadgeStatus.WAITING)
                // A fix counts as fresh from 5 s in the future to 30 s old: a gap of 31_000 ms or
                // -6_000 ms gives STALE.
                now - member.at !in -5_000..30_000 -> TripBadge(member, TripBadgeStatus.STALE)
                // Our own projection must exist and lie within 60 m of the route before any member
                // can be compared.
                progress == null || from == null || from.offsetMeters > 60.0 -> TripBadge(
                    member,
                    TripBadgeStatus.NO_ROUTE,
                )
                else -> {
                    // A cached projection (even an unmatched one) is reused while the position is unchanged
                    val cached = projections[member.id]
                    val projection = if (cached != null && cached.first == member.position) {
                        cached.second
                    } else {
                        project(progress, member.position).also {
                            projections[member.id] = member.position to it
                        }
                    }
                    if (projection == null) {
                        TripBadge(member, TripBadgeStatus.UNMATCHED)
                    } else {
                        // A positive delta means the member is further along the route. With from
                        // at 1000 m, a member at 1200 m is AHEAD by 200, while a member at 960 m
                        // is NEAR.
                        val delta = projection.meters - from.meters
                        when {
                            delta < -50 -> relativeTime(
                                member,
                                TripBadgeStatus.BEHIND,
                                -delta,
                                progress,
                                from,
                                projection,
                                now,
                                ourSpeedMps,
                                ourBearingDeg,
                            )
                            delta <= 50 -> TripBadge(member, TripBadgeStatus.NEAR)
                            else -> relativeTime(
                                member,
                                TripBadgeStatus.AHEAD,
                                delta,
                                progress,
                                from,
                                projection,
                                now,
                                ourSpeedMps,
                                ourBearingDeg,
                            )
                        }
                    }
                }
            }
        }
        // Badges are ordered by status group, then by ascending gap with a missing gap last, then
        // by name.
        return result.sortedWith(compareBy<TripBadge> { badge ->
            when (badge.status) {
                TripBadgeStatus.AHEAD -> 0
                TripBadgeStatus.NEAR -> 1
                TripBadgeStatus.BEHIND -> 2
                else -> 3
            }
        }.thenBy { it.meters ?: Double.MAX_VALUE }.thenBy { it.member.name })
    }

    /**
     * Starts from a badge with the gap and UNKNOWN time. A time verdict needs both speeds in
     * 0..150 m/s, a member fix no older than 10 s, and every party moving at 1 m/s or more heading
     * along the route.
     */
    private fun relativeTime(
        member: TripMember,
        status: TripBadgeStatus,
        gap: Double,
        progress: RouteProgress,
        from: RouteProjection,
        peer: RouteProjection,
        now: Long,
        ourSpeed: Double?,
        ourBearing: Double?,
    ): TripBadge {
        val base = TripBadge(member, status, gap)
        val theirSpeed = member.speedMps
        if (ourSpeed == null || theirSpeed == null || ourSpeed !in 0.0..150.0 || theirSpeed !in 0.0..150.0 || now - member.at > 10_000) return base
        if (
            (ourSpeed >= 1.0 && !aligned(progress, from, ourBearing)) ||
            (theirSpeed >= 1.0 && !aligned(progress, peer, member.bearingDeg))
        ) return base
        // The relative speed is positive when the gap shrinks. For a member 600 m ahead, our 15
        // m/s against their 10 m/s gives 5 m/s, so 120 s.
        val relative = if (status == TripBadgeStatus.AHEAD) ourSpeed - theirSpeed else theirSpeed - ourSpeed
        return when {
            abs(relative) <= 0.5 -> base.copy(timeStatus = TripTimeStatus.SIMILAR_SPEED)
            relative < 0 -> base.copy(timeStatus = TripTimeStatus.NOT_CLOSING)
            else -> base.copy(seconds = gap / relative, timeStatus = TripTimeStatus.CLOSING)
        }
    }

    /**
     * A null bearing counts as aligned. The route heading is measured between points 20 m before
     * and after the projection, with the longitude difference scaled by the cosine of the
     * latitude.
     */
    private fun aligned(progress: RouteProgress, projection: RouteProjection, bearing: Double?): Boolean {
        if (bearing == null) return true
        if (!bearing.isFinite()) return false
        val a = progress.at(projection.meters - 20).position
        val b = progress.at(projection.meters + 20).position
        val routeBearing = (Math.toDegrees(
            atan2((b.longitude - a.longitude) * cos(Math.toRadians(projection.position.latitude)), b.latitude - a.latitude),
        ) + 360) % 360
        // Folds the difference into -180..180 and allows up to 60 degrees. A bearing of 350
        // against a route heading of 10 gives -20, which is aligned; an opposite heading fails.
        return abs(((bearing - routeBearing + 540) % 360) - 180) <= 60
    }

    /**
     * Returns null if progress.project lands more than 60 m from the route. It also returns null
     * when any segment passes within 60 m of the point at an along-route distance more than 300 m
     * from the best match. The walk uses flat metres, 111195 per degree, scaled for longitude.
     */
    private fun project(progress: RouteProgress, point: Coordinate): RouteProjection? {
        val best = progress.project(point)
        if (best.offsetMeters > 60) return null
        val line = progress.route.geometry
        val scale = 111195.0 * cos(Math.toRadians(point.latitude))
        val total = line.indices.drop(1).sumOf { distanceMeters(line[it - 1], line[it]) }.coerceAtLeast(1.0)
        // Stored segment lengths are only used when their count matches the geometry. Otherwise
        // each segment's distance is scaled so the total equals the route distance.
        val segmentDistances = progress.route.segmentDistances.takeIf { it.size == line.size - 1 }
        var previousMeters = 0.0
        for (index in 1 until line.size) {
            val a = line[index - 1]
            val b = line[index]
            val ax = (a.longitude - point.longitude) * scale
            val ay = (a.latitude - point.latitude) * 111195.0
            val bx = (b.longitude - a.longitude) * scale
            val by = (b.latitude - a.latitude) * 111195.0
            val squared = bx * bx + by * by
            val ratio = if (squared < 0.001) 0.0 else (-(ax * bx + ay * by) / squared).coerceIn(0.0, 1.0)
            val length = segmentDistances?.get(index - 1)
                ?: distanceMeters(a, b) * progress.route.distanceMeters / total
            if (
                hypot(ax + bx * ratio, ay + by * ratio) <= 60 &&
                abs(length * ratio + previousMeters - best.meters) > 300
            ) return null
            previousMeters += length
        }
        return best
    }
}
