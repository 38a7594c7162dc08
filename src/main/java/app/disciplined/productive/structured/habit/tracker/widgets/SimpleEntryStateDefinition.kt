/*
 * Gives every placed widget the same Glance state: one JSON entry in shared preferences instead of
 * a file per widget. Each read parses the stored string again with Gson. An update runs read,
 * transform and write under one mutex, and the refresh after it makes widgets collect the data
 * again.
 */
package app.disciplined.productive.structured.habit.tracker.widgets

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.dataStoreFile
import androidx.glance.state.GlanceStateDefinition
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File

import app.disciplined.productive.structured.habit.tracker.data.pojo.SimpleEntry
import app.disciplined.productive.structured.habit.tracker.widgets.services.AndroidWidgetUtils

/**
 * Serves the entry that the app saves (see AndroidWidgetUtils) as the state of every placed widget,
 * an empty entry while none is saved, and saves back what an action changes.
 */
object SimpleEntryStateDefinition : GlanceStateDefinition<SimpleEntry> {
    private val gson = Gson()
    /**
     * One lock shared by all widgets' data stores. Two overlapping updates in this process cannot
     * both read the old entry and drop one change.
     */
    private val mutex = Mutex()

    override suspend fun getDataStore(context: Context, fileKey: String): DataStore<SimpleEntry> {
        val preferences = context.getSharedPreferences(AndroidWidgetUtils.PREFERENCES_NAME, Context.MODE_PRIVATE)
        // Ignores fileKey, so every widget gets the same entry. A missing key gives an empty
        // SimpleEntry.
        fun read() = preferences.getString(AndroidWidgetUtils.ENTRY_KEY, null)
            ?.let { gson.fromJson(it, SimpleEntry::class.java) } ?: SimpleEntry()
        return object : DataStore<SimpleEntry> {
            // Emits the current entry once per collection and does not follow later writes.
            // Widgets see changes only when something such as updateWidgets makes them collect
            // again.
            override val data: Flow<SimpleEntry> = flow { emit(read()) }

            override suspend fun updateData(transform: suspend (t: SimpleEntry) -> SimpleEntry) = mutex.withLock {
                // commit writes synchronously before the lock is released, so the next read
                // already sees this result.
                transform(read()).also { preferences.edit().putString(AndroidWidgetUtils.ENTRY_KEY, gson.toJson(it)).commit() }
            }
        }
    }

    // Glance deletes this file when a widget is removed: a per-widget file that holds nothing, so the
    // app's saved entry is never deleted.
    override fun getLocation(context: Context, fileKey: String): File = context.dataStoreFile(fileKey)
}
