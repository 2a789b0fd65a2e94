package com.zenlemex.tcw

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.glance.session.GlanceSessionManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import com.zenlemex.tcw.stubs.WidgetApiStub
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Boots the host and the API stand-in for each test; the subclasses' tests run through them. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    val context get() = RoleWidgetHost.context
    lateinit var api: WidgetApiStub
    private val servers = mutableListOf<HttpServer>()

    @Before fun bootHost() {
        RoleWidgetHost.boot()
        api = WidgetApiStub(TOKEN)
    }

    /**
     * Ends Glance's render sessions too, which would otherwise hold on into the next test. They
     * close on the main looper under Glance's one lock for all sessions, so the looper runs until
     * the lock is free: a session still waiting for it would keep it when the looper is reset.
     */
    @After fun stopWorkAndServers() {
        WorkManager.getInstance(context).cancelAllWork().result.get()
        shadowOf(Looper.getMainLooper()).idle()
        val lockFree = CoroutineScope(Dispatchers.Default).async { GlanceSessionManager.runWithLock {} }
        RoleWidgetHost.await({ "Glance's sessions to close" }) { lockFree.isCompleted }
        api.close()
        servers.forEach { it.stop(0) }
    }

    internal fun session(locale: String = "en", token: String = TOKEN, userId: Int = 7, origin: String = api.origin) =
        WidgetSession(token, origin, locale, userId)

    /** An API on 127.0.0.1 that answers every request with [status], [body] and [headers]; its origin. */
    fun answering(status: Int, body: String = "", vararg headers: Pair<String, String>): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        servers += server
        return "http://127.0.0.1:${server.address.port}"
    }

    /** A widget placed and set to show [role] under [session], with no snapshot yet. */
    internal fun showing(session: WidgetSession, role: String, widthDp: Float = 300f): Int {
        WidgetStore.setSession(context, session)
        return RoleWidgetHost.placeWidget(widthDp, 180f).also { WidgetStore.selectRole(context, it, role, session) }
    }

    /** [showing], with that role's snapshot from the API stand-in. */
    internal fun placedWidget(session: WidgetSession, role: String = "r-101", widthDp: Float = 300f): Int =
        showing(session, role, widthDp).also { WidgetStore.saveSnapshot(context, session, role, WidgetApi.snapshot(session, role)) }

    /** The single work under the unique [name]. */
    fun uniqueWork(name: String): WorkInfo = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single()

    /** Taps the view that shows [text] as a person would, and returns the activity it started. */
    fun tap(root: View, text: String): Intent {
        var view: View = checkNotNull(find(root, text)) { "$text is not shown" }
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        return checkNotNull(shadowOf(context as Application).nextStartedActivity)
    }

    private fun find(view: View, text: String): View? = when {
        RoleWidgetHost.texts(view) == listOf(text) && view !is ViewGroup -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    companion object {
        const val TOKEN = "test-token"
    }
}
