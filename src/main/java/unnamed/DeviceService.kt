/*
 * Wraps a toy device's calls for the view model. call turns any ending of a suspend block into a
 * CallResult value. send formats a command as text and reports an offline device by throwing.
 * checkConnection maps a ping, or the IOException it throws, to a ConnectionStatus.
 */
package unnamed

import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException

/** How a device call ended: a plain CallResult is a success. */
open class CallResult

/** A device call that failed with [error]. */
class CallFailure(val error: Throwable) : CallResult()

/** The repository over the toy [device]. */
class DeviceService(val device: ToyDevice) {
    /** Runs [block] and gives its outcome as a [CallResult] (or the suspended marker); it never throws. */
    fun call(block: SuspendBlock2, continuation: Continuation<Any?>): Any? = callSuspend(continuation) {
        try {
            // The block gets null as its value; a return value from it is dropped, and only
            // success or failure is kept.
            awaitCall { block.invoke(null, it) }
            CallResult()
        } catch (e: CancellationException) {
            // Cancellation becomes the shared CancelledError instance instead of being rethrown,
            // so callers can recognise it by identity.
            CallFailure(CancelledError.INSTANCE)
        } catch (e: Throwable) {
            CallFailure(e)
        }
    }

    /** Sends [command]; throws [OfflineError] when the device is offline. */
    suspend fun send(command: ToyCommand) {
        if (!device.send("${command.mode} ${command.intensity}")) throw OfflineError.INSTANCE
    }

    /** NoInternet when the device can't be reached, DeviceOffline when it is offline, else Online. */
    fun checkConnection(): ConnectionStatus = try {
        if (device.ping()) ConnectionStatus.Online else ConnectionStatus.DeviceOffline
    } catch (e: IOException) {
        ConnectionStatus.NoInternet
    }
}
