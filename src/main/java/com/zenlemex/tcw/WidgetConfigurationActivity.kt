/*
 * Runs when a widget is placed. It checks that the widget belongs to RoleWidgetReceiver, loads the
 * stored session on the IO dispatcher and fetches the account's roles. It then shows the roles in
 * a picker dialog. Every path ends in finish(), and the result stays RESULT_CANCELED unless a role
 * is saved, so the host drops the widget in every other case. A missing or expired session leads
 * to a prompt that opens MainActivity.
 */
package com.zenlemex.tcw

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lets the user pick which of the session's roles a newly placed widget shows. */
class WidgetConfigurationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives INVALID_APPWIDGET_ID, which fails the provider check below.
        val widgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )
        val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // The cancelled result is set first, so a back press or any early finish leaves the widget
        // unconfigured.
        setResult(RESULT_CANCELED, result)

        val info = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId)
        // An invalid id gives null info, and null never equals the ComponentName, so foreign or
        // unknown widgets finish at once.
        if (info?.provider != ComponentName(this, RoleWidgetReceiver::class.java)) {
            finish(); return
        }

        lifecycleScope.launch {
            // A null session means no stored login.
            val session = withContext(Dispatchers.IO) { WidgetStore.session(applicationContext) }
            if (session == null) {
                showOpenApp(); return@launch
            }
            // The roles become a list of JSONObject so the dialog's click position can index
            // straight into it.
            val roles = try {
                withContext(Dispatchers.IO) {
                    val array = WidgetApi.roles(session)
                    (0 until array.length()).map { array.getJSONObject(it) }
                }
            } catch (e: WidgetSessionExpired) {
                // This catch comes before the IOException catch because WidgetSessionExpired
                // extends IOException.
                showOpenApp(); return@launch
            } catch (e: IOException) {
                showMessage(R.string.widget_load_error); return@launch
            }
            if (roles.isEmpty()) {
                showMessage(R.string.widget_no_roles); return@launch
            }
            val labels = roles.map { role ->
                val name = role.getString("role_name")
                // For example, role_name "Mage" with world_name "Ardent" shows as "Mage · Ardent",
                // while a null or absent world_name shows only "Mage".
                if (role.isNull("world_name")) name else "$name · ${role.getString("world_name")}"
            }
            AlertDialog.Builder(this@WidgetConfigurationActivity)
                .setTitle(R.string.widget_choose)
                .setItems(labels.toTypedArray()) { _, choice ->
                    val roleId = roles[choice].getString("role_id")
                    // A false return is handled the same way as an expired session.
                    if (WidgetStore.selectRole(
                            applicationContext,
                            widgetId,
                            roleId,
                            session,
                        )
                    ) {
                        // The updates are triggered after the role is saved, and the result only
                        // becomes RESULT_OK after that.
                        RoleWidgetUpdates.start(applicationContext)
                        RoleWidgetUpdates.renderSoon(applicationContext)
                        RoleWidgetUpdates.refreshAfterChange(applicationContext)
                        setResult(RESULT_OK, result)
                        finish()
                    } else {
                        showOpenApp()
                    }
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
        }
    }

    /**
     * Both the button and cancel finish the activity, so the cancelled result stands.
     */
    private fun showMessage(message: Int) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    /**
     * Every button and cancel finishes this activity, so the widget stays unconfigured even when
     * the app is opened.
     */
    private fun showOpenApp() {
        AlertDialog.Builder(this)
            .setMessage(R.string.widget_open_to_refresh)
            .setPositiveButton(R.string.widget_open_app) { _, _ ->
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }
}
