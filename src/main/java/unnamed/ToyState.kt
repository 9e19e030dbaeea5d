/*
 * Holds the values the toy model passes around: the state snapshot, the command for the device, a
 * queued command tagged with the id of its update, and the events and errors it raises. copyWith
 * builds a new ToyState field by field, taking each field from the old state or from its argument
 * as a bit mask says. Each event and error class has a private constructor, so its INSTANCE is the
 * only object of that class and can be checked by identity.
 */
package unnamed

/** How the toy was last found: being checked, online, offline, or out of reach of the network. */
enum class ConnectionStatus { Checking, Online, DeviceOffline, NoInternet }

/** The toy's play modes, and the pattern a new state starts with. */
enum class PatternMode { PRELUDE, PULSE, DEFAULT_PATTERN }

/** The model's state: the paired toy's [name] and [code], its [status], level, mode and pattern, and a running refresh. */
data class ToyState(
    val name: String?,
    val code: String,
    val status: ConnectionStatus?,
    val intensity: Int,
    val mode: PatternMode,
    val pattern: PatternMode,
    val refreshing: Boolean
) {
    companion object {
        /** A copy of [state]; a set bit of [mask] keeps the old field (bit 0 name, 1 code, ... 6 refreshing). */
        fun copyWith(
            state: ToyState, name: String?, code: String?, status: ConnectionStatus?, intensity: Int,
            mode: PatternMode?, pattern: PatternMode?, refreshing: Boolean, mask: Int
        ): ToyState {
            // keep tests one bit of mask. With mask 65 (bits 0 and 6), name and refreshing stay as
            // they were and the other five fields come from the arguments. For code, mode and
            // pattern, a cleared bit needs a non-null argument, because !! throws
            // NullPointerException on null.
            fun keep(bit: Int) = mask and (1 shl bit) != 0
            return ToyState(
                if (keep(0)) state.name else name,
                if (keep(1)) state.code else code!!,
                if (keep(2)) state.status else status,
                if (keep(3)) state.intensity else intensity,
                if (keep(4)) state.mode else mode!!,
                if (keep(5)) state.pattern else pattern!!,
                if (keep(6)) state.refreshing else refreshing
            )
        }
    }
}

/** What the device is told: play [mode] at [intensity] (0..100). */
data class ToyCommand(val mode: PatternMode, val intensity: Int)

/** A command waiting to be sent, with the id of the update that made it. */
data class PendingRequest(val command: ToyCommand, val id: Long)

/** Sent to the screen when a device that was online turns out offline. */
class OfflineEvent private constructor() {
    companion object {
        @JvmField
        val INSTANCE = OfflineEvent()
    }
}

/** Sent to the screen when a command failed and the connection is checked again. */
class RetryEvent private constructor() {
    companion object {
        @JvmField
        val INSTANCE = RetryEvent()
    }
}

/** The device answered but is offline. */
class OfflineError private constructor() : Exception("device offline") {
    companion object {
        @JvmField
        val INSTANCE = OfflineError()
    }
}

/** The call was cancelled. */
class CancelledError private constructor() : Exception("call cancelled") {
    companion object {
        @JvmField
        val INSTANCE = CancelledError()
    }
}
