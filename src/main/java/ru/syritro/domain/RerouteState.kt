/*
 * Names the three states a reroute can be in: idle, calculating or failed.
 */
package ru.syritro.domain

enum class RerouteState {
    IDLE,
    CALCULATING,
    FAILED,
}
