// Stands for DataStore's internal store states, which datastore-core keeps to itself.
package unnamed

/** What a store holds at a moment. */
abstract class StoreState

/** The store read its [value]. */
class Success(val value: Any?) : StoreState()

/** Reading the store failed with [cause]. */
class ErrorBox(val cause: Throwable) : StoreState()

/** The store was closed. */
object Closed : StoreState()

/** The store has not been read yet. */
object Empty : StoreState()

/** Any other state of the store. */
object Other : StoreState()
