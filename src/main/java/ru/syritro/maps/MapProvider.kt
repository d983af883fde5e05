/*
 * Hides the map SDK behind one boundary. The host embeds the view and wires user events through
 * initialize. It then pushes position, route, places, favorites and trip members through the show
 * and focus methods. The host must forward its lifecycle callbacks. onSaveInstanceState produces
 * the Bundle that comes back later as savedState.
 */
package ru.syritro.maps

import android.os.Bundle
import android.view.View

import ru.syritro.domain.Coordinate
import ru.syritro.domain.FavoritePlace
import ru.syritro.domain.RoadPlace
import ru.syritro.domain.Route
import ru.syritro.trips.TripMember

/** Граница между приложением и конкретным картографическим SDK. */
interface MapProvider {
    val view: View

    fun initialize(
        savedState: Bundle?,
        onLoadingChanged: (MapLoadingState) -> Unit,
        onDestinationSelected: (Coordinate) -> Unit,
        onFavoriteSelected: (FavoritePlace) -> Unit,
        onManualInteraction: (Boolean) -> Unit,
    )

    fun setOverlayInsets(top: Int, bottom: Int)

    fun showPosition(position: Coordinate, follow: Boolean, bearing: Double? = null)
    /**
     * fitCamera defaults to true, so a caller redrawing a route without moving the camera must
     * pass false.
     */
    fun showRoute(route: Route, fitCamera: Boolean = true)
    fun clearRoute()
    /** Показывает метку назначения. */
    fun showDestination(position: Coordinate)
    fun showPlaces(places: List<RoadPlace>)
    fun showFavorites(favorites: List<FavoritePlace>)
    fun showTripMembers(members: List<TripMember>)
    fun focusPlace(place: RoadPlace, details: String)
    fun focusFavorite(favorite: FavoritePlace)
    fun focusTripMember(member: TripMember)
    fun setVehicleColor(color: Int?)
    fun setRouteColor(color: Int)
    fun zoomBy(amount: Double)
    /**
     * This is the counterpart to the ERROR state delivered through onLoadingChanged.
     */
    fun retryLoading()
    fun onStart()
    fun onResume()
    fun onPause()
    fun onStop()
    fun onDestroy()
    fun onLowMemory()
    fun onSaveInstanceState(outState: Bundle)
}
