/*
 * These are the loading states reported through MapProvider.initialize's onLoadingChanged
 * callback.
 */
package ru.syritro.maps

enum class MapLoadingState { LOADING, READY, ERROR }
