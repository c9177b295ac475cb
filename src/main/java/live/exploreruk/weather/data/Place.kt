/*
 * A location: display name, region label, and latitude and longitude coordinates.
 */
package live.exploreruk.weather.data

data class Place(val name: String, val region: String, val lat: Double, val lon: Double)
