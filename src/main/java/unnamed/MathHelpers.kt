package unnamed

import kotlin.math.roundToLong

object MathHelpers {
    fun roundToLong(value: Double): Long = value.roundToLong()
}
