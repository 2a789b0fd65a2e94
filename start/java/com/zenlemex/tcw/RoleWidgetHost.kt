/*
 * The host's part under Robolectric, for the start and the tests: the launcher that places and
 * shows widgets, the web page that calls the Capacitor plugin, and the system's job scheduler
 * (work-testing's test WorkManager). It computes nothing that the app shows.
 */
package com.zenlemex.tcw

import android.app.Activity
import android.app.Dialog
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.getcapacitor.MessageHandler
import com.zenlemex.tcw.stubs.FakeAndroidKeyStore
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

object RoleWidgetHost {
    val context: Context get() = RuntimeEnvironment.getApplication()
    private val receiver get() = ComponentName(context, RoleWidgetReceiver::class.java)

    /** What a device has before the app runs: its keystore, its job scheduler and a WebView. */
    fun boot() {
        FakeAndroidKeyStore.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "124.0.6367.82"
        })
    }

    /** Starts the app as the launcher icon does, and waits for its Capacitor bridge. */
    fun startApp(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        checkNotNull(activity.bridge) { "Capacitor's bridge did not start" }
        return activity
    }

    /**
     * Calls WidgetBridge.[method] as the page's JavaScript does, and returns the bridge's answer:
     * the object that it hands to window.Capacitor.fromNative.
     */
    fun callPlugin(app: MainActivity, method: String, options: JSONObject = JSONObject()): JSONObject {
        val handler = shadowOf(app.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            JSONObject().put("type", "message").put("callbackId", "1").put("pluginId", "WidgetBridge")
                .put("methodName", method).put("options", options).toString(),
        )
        ShadowLooper.getAllLoopers().filter { it.thread.name == "CapacitorPlugins" }
            .forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
        val script = shadowOf(app.bridge.webView).lastEvaluatedJavascript
        return JSONObject(script.substringAfter("fromNative(").substringBeforeLast(")"))
    }

    /** Places a widget of the given size, as the launcher does before it opens the configuration. */
    fun placeWidget(widthDp: Float, heightDp: Float): Int {
        val manager = AppWidgetManager.getInstance(context)
        val placed = manager.getAppWidgetIds(receiver)
        val id = (placed.maxOrNull() ?: 0) + 1
        shadowOf(manager).addBoundWidget(id, AppWidgetProviderInfo().apply { provider = receiver })
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp.toInt())
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp.toInt())
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp.toInt())
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp.toInt())
            putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(widthDp, heightDp)))
        })
        if (placed.isEmpty()) broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id)
        return id
    }

    /** Removes a widget as the launcher does: its id goes, then the receiver hears of it. */
    fun removeWidget(id: Int) {
        val manager = AppWidgetManager.getInstance(context)
        val left = manager.getAppWidgetIds(receiver).filter { it != id }
        shadowOf(manager).putWidgetInfo(id, AppWidgetProviderInfo())
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, id)
        if (left.isEmpty()) broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
    }

    fun broadcast(action: String, vararg ids: Int) {
        context.sendBroadcast(
            Intent(action).setComponent(receiver).apply {
                if (ids.isNotEmpty()) putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                if (ids.size == 1) putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0])
            },
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the widget's configuration as the launcher does, and waits for its first dialog. */
    fun configure(id: Int): Pair<Activity, Dialog?> {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        ShadowDialog.reset()
        val activity = Robolectric.buildActivity(WidgetConfigurationActivity::class.java, intent).setup().get()
        if (activity.isFinishing) return activity to null
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        return activity to ShadowDialog.getLatestDialog()
    }

    /**
     * Plays the job scheduler: the app's work that is queued and not periodic runs as if its delay
     * had passed and its network were up. Returns once none of it is left unfinished.
     */
    fun runQueuedWork() {
        val driver = checkNotNull(WorkManagerTestInitHelper.getTestDriver(context))
        repeat(20) {
            val queued = appWork(WorkInfo.State.ENQUEUED).filter { it.periodicityInfo == null }
            if (queued.isEmpty() && appWork(WorkInfo.State.RUNNING).isEmpty()) return
            queued.forEach {
                driver.setInitialDelayMet(it.id)
                driver.setAllConstraintsMet(it.id)
            }
            idle(Duration.ofMillis(200))
        }
        error("Queued work did not finish: ${appWork(WorkInfo.State.ENQUEUED) + appWork(WorkInfo.State.RUNNING)}")
    }

    /** The app's own work in [state]: Glance's render sessions are left to Glance. */
    fun appWork(state: WorkInfo.State): List<WorkInfo> = WorkManager.getInstance(context)
        .getWorkInfos(WorkQuery.fromStates(state)).get()
        .filter { info -> info.tags.any { it.startsWith("com.zenlemex.tcw.") } }

    /** The placed widget's view as the launcher shows it, once it shows [text]. */
    fun widgetShowing(id: Int, text: String): View {
        var view: View? = null
        await({ "widget $id shows ${view?.let { texts(it) }}, not $text" }) {
            view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)
            view?.let { text in texts(it) } == true
        }
        return checkNotNull(view)
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lets the main looper and the app's background threads run until [done], for 20 s at most. */
    fun await(what: () -> String = { "the app" }, done: () -> Boolean) {
        val end = System.nanoTime() + Duration.ofSeconds(20).toNanos()
        while (!done()) {
            check(System.nanoTime() < end) { "Timed out waiting for ${what()}" }
            idle(Duration.ofMillis(50))
        }
    }

    private fun idle(duration: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        Thread.sleep(10)
    }
}
