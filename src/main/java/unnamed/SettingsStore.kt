/*
 * Persists the paired toy's settings. A DataStore over the given file serializes ToySettings as
 * Java properties. Its data flow emits the stored value, or defaultValue when nothing has been
 * written.
 */
package unnamed

import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import kotlinx.coroutines.flow.Flow
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.Properties

/** The paired toy's [name] (null: none paired) and [code]. */
data class ToySettings(val name: String?, val code: String)

/** The app's settings, kept in a DataStore in [file]. */
class SettingsStore(file: File) {
    /**
     * Each SettingsStore creates its own DataStore for the file. DataStore allows only one active
     * instance per file in a process.
     */
    val flow: Flow<ToySettings> = DataStoreFactory.create(SettingsSerializer) { file }.data
}

/** Keeps settings as Java properties. */
object SettingsSerializer : Serializer<ToySettings> {
    override val defaultValue = ToySettings(null, "")

    override suspend fun readFrom(input: InputStream): ToySettings = Properties().run {
        load(input)
        // A missing name key stays null, meaning no toy is paired. A missing code key reads as
        // empty.
        ToySettings(getProperty("name"), getProperty("code", ""))
    }

    override suspend fun writeTo(t: ToySettings, output: OutputStream) = Properties().run {
        // A null name writes no key, so it reads back as null.
        t.name?.let { setProperty("name", it) }
        setProperty("code", t.code)
        store(output, null)
    }
}
