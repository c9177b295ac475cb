/*
 * A three-level outcome: GO, CAUTION or GROUNDED.
 */
package live.exploreruk.weather.data

enum class Verdict { GO, CAUTION, GROUNDED }
