/*
 * Holds a label, detail text and numeric level as one value.
 */
package live.exploreruk.weather.data

data class GroundCall(val label: String, val detail: String, val level: Int)
