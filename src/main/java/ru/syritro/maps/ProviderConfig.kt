/*
 * The defaults are the bundled style asset, the public OSRM router and an Overpass interpreter
 * endpoint.
 */
package ru.syritro.maps

data class ProviderConfig(
    val styleUrl: String = "asset://openmap-style.json",
    val routingUrl: String = "https://router.project-osrm.org",
    val placesUrl: String = "https://maps.mail.ru/osm/tools/overpass/api/interpreter",
)
