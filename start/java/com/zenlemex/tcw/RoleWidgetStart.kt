/*
 * The start (README.md): the app in its Robolectric host, from the page's session hand-over to a
 * placed widget's card. The host only plays the launcher, the page and the job scheduler.
 * Settings (-D...): api.port, the API stand-in's port on 127.0.0.1 (0: any free one); locale, the
 * session's en or zh; width and height, the widget's size in dp; role, the start of the role's
 * label in the configuration's list (the first role otherwise).
 */
package com.zenlemex.tcw

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.zenlemex.tcw.stubs.WidgetApiStub
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoleWidgetStart {
    @Test
    fun start() {
        val token = "start-token"
        RoleWidgetHost.boot()
        WidgetApiStub(token, Integer.getInteger("api.port", 0)).use { api ->
            val app = RoleWidgetHost.startApp()
            val session = JSONObject().put("accessToken", token).put("apiOrigin", api.origin)
                .put("locale", System.getProperty("locale", "en")).put("userId", 7)
            val answer = RoleWidgetHost.callPlugin(app, "setSession", session)
            check(answer.getBoolean("success")) { "setSession failed: $answer" }

            val width = System.getProperty("width", "300").toFloat()
            val height = System.getProperty("height", "180").toFloat()
            val id = RoleWidgetHost.placeWidget(width, height)
            val dialog = RoleWidgetHost.configure(id).second as AlertDialog
            val labels = (0 until dialog.listView.count).map { dialog.listView.getItemAtPosition(it).toString() }
            val choice = labels.indexOfFirst { it.startsWith(System.getProperty("role", "")) }
            check(choice >= 0) { "No role in $labels" }
            println("Roles: $labels; chosen: ${labels[choice]}")
            dialog.listView.performItemClick(null, choice, 0)

            RoleWidgetHost.runQueuedWork()
            val view = RoleWidgetHost.widgetShowing(id, labels[choice].substringBefore(" · "))
            println("Widget $id (${width.toInt()}dp wide) shows:")
            RoleWidgetHost.texts(view).forEach { println("  $it") }
            println("Picture: ${save(view, width, height, File("target/role-widget.png")).absolutePath}")
        }
    }

    /** Lays the widget out at its size, as the launcher does, and draws it into a PNG. */
    private fun save(view: View, widthDp: Float, heightDp: Float, file: File): File {
        val density = view.resources.displayMetrics.density
        val width = (widthDp * density).toInt()
        val height = (heightDp * density).toInt()
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
