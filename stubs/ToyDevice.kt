// Stands for the toy device, a host on the network: it keeps the commands it takes and can be made unreachable or offline.
package unnamed

import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

class ToyDevice {
    /** False: the host can't be reached. */
    @Volatile
    var reachable = true

    /** False: the host answers, but the toy is offline. */
    @Volatile
    var online = true

    /** The commands taken, oldest first. */
    val received = CopyOnWriteArrayList<String>()

    /** Whether the toy is online; throws when the host can't be reached. */
    fun ping(): Boolean {
        if (!reachable) throw IOException("host unreachable")
        return online
    }

    /** Takes [command] when the toy is online, and says whether it did. */
    fun send(command: String): Boolean = ping() && received.add(command)
}
