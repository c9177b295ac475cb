/*
 * Pairs a verdict with its reason text and an optional best window.
 */
package live.exploreruk.weather.data

data class DroneCall(val verdict: Verdict, val reason: String, val bestWindow: String?)
