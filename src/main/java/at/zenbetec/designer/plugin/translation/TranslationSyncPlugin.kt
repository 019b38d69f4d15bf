/*
 * Stores translation entries sent from JavaScript in the local translation database. The plugin
 * lends the activity's lifecycle to itself, so updateTranslations runs as a coroutine in that
 * lifecycle's scope. The coroutine waits until the activity is created, then parses and inserts
 * the entries on the IO dispatcher. A finally guard answers any call the coroutine leaves
 * unfinished.
 */
package at.zenbetec.designer.plugin.translation

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import at.zenbetec.designer.plugin.translation.db.TranslationDatabase
import app.translation.TranslationEntry
import dao.TranslationDao
import jsutil.getJSObjectArray
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import at.zenbetec.designer.plugin.util.PluginCallGuardException
import io.sentry.Sentry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@CapacitorPlugin(name = "TranslationSync")
class TranslationSyncPlugin : Plugin(), LifecycleOwner {
    lateinit var translationDao: TranslationDao

    override fun getLifecycle(): Lifecycle {
        return activity.lifecycle
    }

    override fun load() {
        super.load()

        // The DAO is set in load, so updateTranslations relies on load having run first.
        translationDao = TranslationDatabase.getDatabase(context).translationDao
    }

    @PluginMethod
    fun updateTranslations(call: PluginCall) = lifecycleScope.launch {
        // Suspends the block until the activity lifecycle is at least CREATED.
        whenCreated {
            try {
                // JSON parsing and the database write run off the main thread.
                withContext(Dispatchers.IO) {
                    try {
                        val translations = call.data.getJSObjectArray("translations")
                        // The list is presized to the array length, since every entry adds one
                        // element.
                        val translationsList = ArrayList<TranslationEntry>(translations.size)

                        for (translation in translations) {
                            translationsList.add(
                                TranslationEntry.fromJson(
                                    translation
                                )
                            )
                        }

                        // Every entry is parsed before this line, so one malformed entry throws
                        // before insertAll and nothing is written.
                        translationDao.insertAll(translationsList)

                        call.resolve()
                    } catch (e: Exception) {
                        // Any parse or database failure rejects the call with that exception's
                        // message.
                        call.reject(e.message, e)
                    }
                }
            } finally {
                // This finally also runs if the coroutine is cancelled, for example when the
                // activity is destroyed, so the guard can still answer the call.
                if (!call.isReleased) {
                    Log.wtf(
                        "PluginCallGuard",
                        "What the hell are you doing, you did not finish the callback. The UI might be stuck because of you!",
                    )
                    Sentry.captureException(
                        PluginCallGuardException(),
                    )

                    call.error("The called method finished without finishing the callback so this is the error you get :)")
                }
            }
        }
    }
}
