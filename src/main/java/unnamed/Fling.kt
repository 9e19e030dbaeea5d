/*
 * Drives a scroll from an animation's values during a fling. FlingStepCallback runs once per frame
 * with an AnimationScope, turns the change in value into a scroll, stops the animation once the
 * target stops taking the scroll, and leaves the last velocity in a shared box.
 */
package unnamed

import kotlin.math.abs

/** The owner of a fling: the decay its velocity follows. */
class FlingOwner(val decaySpec: DecaySpec)

/** Takes a scroll of [delta] pixels and returns how much of it it used. */
fun interface ScrollTarget {
    fun scrollBy(delta: Float): Float
}

/** A float shared between a fling and its step callback. */
class FloatBox {
    var value: Float = 0.0f
}

/**
 * One frame of a fling by [owner]: scrolls [target] by the change of value since [last], records the velocity in
 * [velocity], and cancels the animation when the target uses less than it is given.
 */
class FlingStepCallback(
    val last: FloatBox,
    val target: ScrollTarget,
    val velocity: FloatBox,
    val owner: FlingOwner,
) : Lambda1 {
    override fun invoke(p1: Any?): Any? {
        val scope = p1 as AnimationScope
        val value = scope.value as Float
        // Example: last 10 and value 14.5 give a delta of 4.5; if the target uses only 3, the 1.5
        // left over cancels the animation.
        val delta = value - last.value
        val used = target.scrollBy(delta)
        last.value = value
        velocity.value = scope.velocity as Float
        // Half a pixel allows for rounding.
        if (abs(delta - used) > 0.5f) scope.cancelAnimation()
        return Unit
    }
}
