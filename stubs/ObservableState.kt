// Stands in for the toolkit's observable state and its change signal: a read made in a ManagedReader is recorded, and a write signals the channel of every read that looked at the state.
package unnamed

import java.util.concurrent.ConcurrentHashMap

/** What records a read on this thread: set while a [ManagedReader] runs its block. */
private val recorders = ThreadLocal<((WatchedState) -> Unit)?>()

/** State whose reads can be watched; each write signals the [channels] of the reads that saw it. */
open class WatchedState {
    val channels: MutableSet<SignalChannel> = ConcurrentHashMap.newKeySet()

    fun <T> watched(value: T): T {
        recorders.get()?.invoke(this)
        return value
    }

    fun changed() {
        for (channel in channels) channel.trySend(Unit)
    }
}

class MutableValue(@Volatile private var value: Any?) : WatchedState() {
    fun getValue(): Any? = watched(value)

    fun setValue(value: Any?) {
        this.value = value
        changed()
    }
}

object StateFactory {
    fun mutableValueOf(initial: Any?): MutableValue = MutableValue(initial)
}

class FloatState(initial: Float) : WatchedState() {
    @Volatile
    private var value = initial

    fun currentValue(): Float = watched(value)

    fun setValue(value: Float) {
        this.value = value
        changed()
    }
}

/** Runs read blocks and has [manager] register their channel with every state they read. The stand-in needs neither argument. */
class ManagedReader(kind: Int, nested: Boolean) {
    var manager: ChannelManager? = null

    fun read(channel: SignalChannel, block: ReadBlock): Any? {
        val outer = recorders.get()
        recorders.set { manager!!.register(it, channel) }
        try {
            return block.invoke()
        } finally {
            recorders.set(outer)
        }
    }
}

/** Keeps the states a reader looked at, so their channels can be unregistered. */
class ChannelManager {
    val states = HashSet<WatchedState>()

    fun register(state: WatchedState, channel: SignalChannel) {
        states.add(state)
        state.channels.add(channel)
    }

    fun unregister(channel: SignalChannel) {
        for (state in states) state.channels.remove(channel)
    }

    fun dispose() = states.clear()
}
typealias Manager = ChannelManager

object InlineErrors {
    fun reportError(message: String): Unit = Errors.illegalState(message)
}
