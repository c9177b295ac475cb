package live.exploreruk.weather.data

/** Coarse weather families. */
enum class Kind { CLEAR, PARTLY, CLOUD, FOG, DRIZZLE, RAIN, SNOW, STORM }
