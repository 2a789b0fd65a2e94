/*
 * Renders a home-screen widget card for a role with Jetpack Glance, either from a synced JSON
 * snapshot or as an empty status card. ReadyRoleWidget parses the snapshot into a RoleCardContent,
 * redoing this only when the snapshot or locale changes, then picks the small or medium layout
 * from the widget's current size. Both layouts sit inside Surface, whose tap opens the open
 * intent, while the gear button opens the configure intent. The layouts measure text with
 * TextPaint and StaticLayout against the height left after padding. From that they decide how many
 * headline lines to show, whether to show the place line and how many recent changes fit. All text
 * goes through CardText, so sizes, fonts and line limits stay in one place.
 */
package com.zenlemex.tcw

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Base64
import android.util.TypedValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.background
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.math.RoundingMode
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

private val cream = Color(0xFFF0DAA6)
private val primary = Color(0xFFEDF4FF)
private val secondary = Color(0xFFAFC6E0)
private val accent = Color(0xFF79D6DE)
private val rim = Color(0x99345878)
/**
 * Width in dp at or above which the two-column medium card replaces the small card.
 */
private const val mediumWidth = 250

@Composable
fun ReadyRoleWidget(
    context: Context,
    snapshot: WidgetSnapshot,
    open: Intent,
    configure: Intent
) {
    // The first configured locale drives both number and date formatting, and it is a remember
    // key, so a locale change formats everything again.
    val locale = context.resources.configuration.locales[0]
    // Parsing, base64 decoding and bitmap decoding run only when the snapshot or locale changes. A
    // missing JSON key throws from the org.json getters, and an undecodable portrait throws from
    // requireNotNull.
    val content = remember(snapshot, locale) {
        val payload = snapshot.payload
        val metrics = payload.getJSONObject("metrics")
        val recent = payload.getJSONArray("recent_changes")
        val portraitBytes = Base64.decode(payload.getString("portrait_png"), Base64.DEFAULT)
        // One formatter serves all four metrics, with at most one decimal rounded half up, so 3.25
        // becomes 3.3 in an English locale. Grouping is off for the three scores and switched on
        // only before money is formatted, so 12345.67 becomes 12,345.7 there. The order matters
        // because the same instance is mutated.
        val number = NumberFormat.getNumberInstance(locale)
        number.maximumFractionDigits = 1
        number.roundingMode = RoundingMode.HALF_UP
        number.isGroupingUsed = false
        val mood = number.format(metrics.getDouble("mood_score"))
        val stamina = number.format(metrics.getDouble("stamina"))
        val satiety = number.format(metrics.getDouble("full_degree"))
        number.isGroupingUsed = true
        val cash = context.getString(
            R.string.widget_money_value,
            number.format(metrics.getDouble("money"))
        )
        // Same-day syncs show only the time and older ones add month and day. Comparing year and
        // day-of-year together keeps the same calendar day of a different year from counting as
        // today.
        val now = Calendar.getInstance()
        val synced = Calendar.getInstance().apply {
            timeInMillis = snapshot.syncedAt
        }
        val sameDay = now.get(Calendar.YEAR) ==
            synced.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) ==
            synced.get(Calendar.DAY_OF_YEAR)
        val pattern = if (sameDay) "HH:mm" else "M/d HH:mm"
        val formatter = SimpleDateFormat(pattern, locale)
        val updated = formatter.format(Date(snapshot.syncedAt))
        // Keeps the order of the recent_changes array, which visibleChanges relies on when it
        // fills the list from the top.
        val changes = List(recent.length()) { index ->
            val item = recent.getJSONObject(index)
            Change(item.getString("time_text"), item.getString("text"))
        }
        RoleCardContent(
            payload.getString("role_name"),
            payload.getString("headline"),
            if (payload.isNull("place_name")) null else payload.getString("place_name"),
            if (payload.isNull("clock_text")) null else payload.getString("clock_text"),
            updated,
            ImageProvider(requireNotNull(BitmapFactory.decodeByteArray(
                portraitBytes,
                0,
                portraitBytes.size
            ))),
            cash,
            mood,
            stamina,
            satiety,
            changes
        )
    }
    // LocalSize is the size Glance is laying the widget out at; a 300dp-wide widget takes the
    // medium card, a 200dp one the small card.
    val size = LocalSize.current
    Surface(open) {
        if (size.width >= mediumWidth.dp) {
            MediumRoleCard(context, content, configure, size.width, size.height)
        } else {
            SmallRoleCard(context, content, configure, size.height)
        }
    }
}

/**
 * Shown when there is no snapshot to render. status is a string resource id, and the weighted
 * spacers above and below it centre the message vertically under the header.
 */
@Composable
fun EmptyRoleWidget(
    context: Context,
    status: Int,
    open: Intent,
    configure: Intent
) {
    Surface(open) {
        Column(GlanceModifier.fillMaxSize()) {
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    provider = ImageProvider(R.drawable.slow_vale_icon),
                    contentDescription = null,
                    modifier = GlanceModifier.size(26.dp)
                )
                Spacer(GlanceModifier.width(6.dp))
                CardText(
                    context.getString(R.string.widget_name),
                    12,
                    secondary,
                    modifier = GlanceModifier.defaultWeight()
                )
                ConfigureButton(context, configure)
            }
            Spacer(GlanceModifier.defaultWeight())
            CardText(context.getString(status), 14, primary, weight = FontWeight.Medium, maxLines = 3)
            Spacer(GlanceModifier.defaultWeight())
        }
    }
}

@Composable
private fun Surface(
    open: Intent,
    content: @Composable () -> Unit
) {
    // Tapping anywhere on the card opens the open intent, while the gear's own clickable carries
    // the configure intent.
    Box(
        GlanceModifier.fillMaxSize()
            .background(ImageProvider(R.drawable.role_widget_background))
            .cornerRadius(18.dp)
            .clickable(actionStartActivity(open))
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) { content() }
}

@Composable
private fun SmallRoleCard(
    context: Context,
    content: RoleCardContent,
    configure: Intent,
    height: Dp
) {
    // The 12dp subtracted is Surface's 6dp top and bottom padding, leaving the height the content
    // column can actually use.
    val available = height.value - 12f
    // The large header stacks the 14sp name over the 11sp cash line, which is taller than its portrait.
    val headerHeight = maxOf(26f, textHeight(context, 14) + textHeight(context, 11))
    // A two-line headline and the place line are only shown when the card is tall enough.
    val showPlace = available >= headerHeight +
        textHeight(context, 13, maxLines = 3) +
        textHeight(context, 10) * 2f +
        textHeight(context, 13) + 2f
    // Each threshold adds up the header, the headline, the two 10sp lines below (metric label and
    // freshness), the 13sp metric values and 2dp of slack. The place check budgets a third 13sp
    // headline line to cover the place line, so any card tall enough for the place also gets two
    // headline lines.
    val showTwoLines = showPlace || available >= headerHeight +
        textHeight(context, 13, maxLines = 2) +
        textHeight(context, 10) * 2f +
        textHeight(context, 13) + 2f
    Column(GlanceModifier.fillMaxSize()) {
        RoleHeader(context, content, configure, large = true)
        CardText(
            content.headline,
            13,
            primary,
            weight = FontWeight.Medium,
            maxLines = if (showTwoLines) 2 else 1
        )
        // Place draws nothing for a null or empty place, so the space check does not depend on
        // whether there is one.
        if (showPlace) Place(content.place)
        // The weighted spacer pushes the metrics row and the freshness line to the bottom edge.
        Spacer(GlanceModifier.defaultWeight())
        // Cash already sits in the large header here, so only the three scores share the row, in
        // equal thirds.
        Row(GlanceModifier.fillMaxWidth()) {
            Metric(context, R.string.widget_mood, content.mood, GlanceModifier.defaultWeight(), compact = true)
            Metric(context, R.string.widget_stamina, content.stamina, GlanceModifier.defaultWeight(), compact = true)
            Metric(context, R.string.widget_satiety, content.satiety, GlanceModifier.defaultWeight(), compact = true)
        }
        Freshness(context, content.updated, refreshing = false)
    }
}

@Composable
private fun MediumRoleCard(
    context: Context,
    content: RoleCardContent,
    configure: Intent,
    width: Dp,
    height: Dp
) {
    // 29dp is Surface's 16dp of horizontal padding plus the 6dp spacer, 1dp divider and 6dp
    // spacer. The rest splits 44 to 56, so a 300dp widget gives 271dp, a 119.24dp left column and
    // a 151.76dp right column.
    val leftWidth = (width - 29.dp) * 0.44f
    val rightWidth = width - leftWidth - 29.dp
    val available = height.value - 12f
    // Two rows of metrics, each a label line and a value line.
    val metricRows = (textHeight(context, 10) + textHeight(context, 13)) * 2f
    // 24f stands for the portrait-sized header. The place line is considered only once two
    // headline lines fit, so a short card drops the place before the second headline line.
    val showTwoLines = available >= 24f + textHeight(context, 13, maxLines = 2) + metricRows + 2f
    val showPlace = showTwoLines && available >= 24f + textHeight(context, 13, maxLines = 2) +
        textHeight(context, 11) + metricRows + 2f
    Row(GlanceModifier.fillMaxSize()) {
        Column(GlanceModifier.width(leftWidth).fillMaxHeight()) {
            RoleHeader(context, content, configure, large = false)
            CardText(
                content.headline,
                13,
                primary,
                weight = FontWeight.Medium,
                maxLines = if (showTwoLines) 2 else 1
            )
            if (showPlace) Place(content.place)
            Spacer(GlanceModifier.defaultWeight())
            Row(GlanceModifier.fillMaxWidth()) {
                // Fixing the first column of both metric rows at 59% of the left column keeps the
                // labels aligned across the two rows, with the second column taking the rest.
                Metric(context, R.string.widget_money, content.cash, GlanceModifier.width(leftWidth * 0.59f))
                Metric(context, R.string.widget_mood, content.mood, GlanceModifier.defaultWeight())
            }
            Spacer(GlanceModifier.height(2.dp))
            Row(GlanceModifier.fillMaxWidth()) {
                Metric(context, R.string.widget_stamina, content.stamina, GlanceModifier.width(leftWidth * 0.59f))
                Metric(context, R.string.widget_satiety, content.satiety, GlanceModifier.defaultWeight())
            }
        }
        Spacer(GlanceModifier.width(6.dp))
        Box(GlanceModifier.fillMaxHeight().width(1.dp).background(rim)) {}
        Spacer(GlanceModifier.width(6.dp))
        // The change list gets the same usable height as the left column and budgets it line by
        // line.
        RecentChanges(context, content, rightWidth, available, GlanceModifier.defaultWeight())
    }
}

/**
 * The large variant, used by the small card, adds the cash line under the name and a bigger
 * portrait; the medium card shows cash as a metric instead.
 */
@Composable
private fun RoleHeader(
    context: Context,
    content: RoleCardContent,
    configure: Intent,
    large: Boolean
) {
    Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The medium card assumes this 24dp portrait as its header height; the small card measures its text.
        Image(content.portrait, null, GlanceModifier.size(if (large) 26.dp else 24.dp))
        Spacer(GlanceModifier.width(4.dp))
        Column(GlanceModifier.defaultWeight()) {
            CardText(content.name, 14, cream, weight = FontWeight.Bold)
            if (large) CardText(content.cash, 11, secondary, monospace = true)
        }
        ConfigureButton(context, configure)
    }
}

/**
 * The gear is drawn as text, so the semantics description gives screen readers a label. The
 * padding enlarges the tap target around the glyph.
 */
@Composable
private fun ConfigureButton(context: Context, configure: Intent) {
    CardText(
        "\u2699",
        14,
        accent,
        modifier = GlanceModifier
            .clickable(actionStartActivity(configure))
            .padding(horizontal = 3.dp, vertical = 4.dp)
            .semantics { contentDescription = context.getString(R.string.widget_configure) }
    )
}

@Composable
private fun Place(place: String?) {
    if (!place.isNullOrEmpty()) CardText(place, 11, secondary)
}

/**
 * compact drops the label to 9sp for the small card's three-across row.
 */
@Composable
private fun Metric(
    context: Context,
    label: Int,
    value: String,
    modifier: GlanceModifier,
    compact: Boolean = false
) {
    Column(modifier) {
        CardText(context.getString(label), if (compact) 9 else 10, secondary)
        CardText(value, 13, cream, weight = FontWeight.Medium, monospace = true)
    }
}

/**
 * With refreshing set, the visible text is the compact ↻ marker plus the time in monospace;
 * otherwise it is the full localized synced string. The accessibility description is the localized
 * string either way.
 */
@Composable
private fun Freshness(context: Context, updated: String, refreshing: Boolean) {
    val description = context.getString(R.string.widget_synced, updated)
    CardText(
        if (refreshing) "\u21BB $updated" else description,
        10,
        secondary,
        monospace = refreshing,
        modifier = GlanceModifier.semantics { contentDescription = description }
    )
}

@Composable
private fun RecentChanges(
    context: Context,
    content: RoleCardContent,
    width: Dp,
    height: Float,
    modifier: GlanceModifier
) {
    // The clock and the sync time are both drawn monospace in the inline row, so they are measured
    // that way too, with 6dp of slack between them. With no clock, wrapStatus stays false and the
    // status never wraps.
    val inlineWidth = textWidth(context, content.clock.orEmpty(), 11) +
        textWidth(context, "\u21BB ${content.updated}", 10) + 6f
    // The clock and the sync time go on separate lines when they don't fit side by side.
    val wrapStatus = content.clock != null && inlineWidth > width.value
    // changeTop is the status block's height plus the 3dp spacer below it; what remains is handed
    // to visibleChanges.
    val changeTop =
        (if (wrapStatus) textHeight(context, 11) + textHeight(context, 10)
        else textHeight(context, 11)) + 3f
    val remaining = height - changeTop
    // StaticLayout measuring reruns only when the changes, width or remaining height change.
    val visible = remember(content.changes, context, width, remaining) {
        visibleChanges(context, content.changes, width.value, remaining)
    }
    Column(modifier.fillMaxHeight()) {
        if (wrapStatus) {
            CardText(requireNotNull(content.clock), 11, cream, monospace = true)
            Freshness(context, content.updated, refreshing = true)
        } else {
            Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                content.clock?.let { CardText(it, 11, cream, modifier = GlanceModifier.defaultWeight(), monospace = true) }
                Freshness(context, content.updated, refreshing = true)
            }
        }
        Spacer(GlanceModifier.height(3.dp))
        // The placeholder appears only for an empty list. If changes exist but none fit, the area
        // stays blank.
        if (content.changes.isEmpty()) {
            CardText(context.getString(R.string.widget_no_recent_changes), 11, secondary, maxLines = 3)
        }
        visible.forEach { (change, visibleLines) ->
            Column {
                CardText(change.time, 10, secondary, monospace = true)
                CardText(change.text, 12, primary, maxLines = visibleLines)
                Spacer(GlanceModifier.height(3.dp))
            }
        }
    }
}

/**
 * Fills the height from the top of the list and pairs each shown change with the number of lines
 * it may use. For example, with 60dp left and changes whose full heights are 30dp and 40dp, the
 * first fits (30 ≤ 60, leaving 30) and the second ends the loop (40 > 30), so only one change
 * shows. A later, shorter change is never pulled forward, so the shown list stays contiguous.
 */
private fun visibleChanges(
    context: Context,
    changes: List<Change>,
    width: Float,
    height: Float
): List<Pair<Change, Int>> {
    val density = context.resources.displayMetrics.density
    val paint = textPaint(context, 12)
    // Layouts are built in pixels at the column width minus 1dp, never below 1px. Their heights
    // are turned back into dp by dividing by density.
    val lineWidth = ((width - 1f) * density).toInt().coerceAtLeast(1)
    // Each entry's height beyond its text: the 10sp time line plus 4dp, which includes the 3dp
    // spacer after the entry.
    val chrome = textHeight(context, 10) + 4f
    var remaining = height
    val result = mutableListOf<Pair<Change, Int>>()
    for (change in changes) {
        val layout = StaticLayout.Builder.obtain(change.text, 0, change.text.length, paint, lineWidth).build()
        val fullHeight = layout.height / density + chrome
        if (fullHeight <= remaining) {
            result += change to layout.lineCount
            remaining -= fullHeight
            continue
        }
        // When not even the first change fits, show as many of its first four lines as fit.
        if (result.isEmpty()) {
            // Keeps the largest line count whose bottom plus chrome fits. If not even one line
            // fits, visibleLines stays null and nothing is added.
            var visibleLines: Int? = null
            for (line in 1..minOf(layout.lineCount, 4)) {
                if (layout.getLineBottom(line - 1) / density + chrome <= remaining) visibleLines = line
            }
            visibleLines?.let { result += change to it }
        }
        // Stops at the first change that does not fit fully, whether or not a partial first entry
        // was added.
        break
    }
    return result
}

/**
 * Only the size is set, converted from sp to pixels with the display metrics, so measurements
 * follow the user's font scale.
 */
private fun textPaint(context: Context, size: Int): TextPaint = TextPaint().apply {
    textSize = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        size.toFloat(),
        context.resources.displayMetrics
    )
}

private fun textWidth(context: Context, value: String, size: Int): Float = textPaint(context, size)
    .apply { typeface = Typeface.MONOSPACE }
    .measureText(value) / context.resources.displayMetrics.density

/**
 * The first line spans the font's full top-to-bottom extent, and each extra line adds its
 * ascent-to-descent spacing. With 20px top-to-bottom, 17px descent-minus-ascent and density 2,
 * maxLines 2 gives (20 + 17) / 2 = 18.5dp.
 */
private fun textHeight(context: Context, size: Int, maxLines: Int = 1): Float {
    val metrics = textPaint(context, size).fontMetricsInt
    val pixels = metrics.bottom - metrics.top + (maxLines - 1) * (metrics.descent - metrics.ascent)
    return pixels / context.resources.displayMetrics.density
}

/**
 * Every label goes through here, with one line by default and SansSerif unless monospace is asked
 * for.
 */
@Composable
private fun CardText(
    value: String,
    size: Int,
    color: Color,
    modifier: GlanceModifier = GlanceModifier,
    maxLines: Int = 1,
    weight: FontWeight = FontWeight.Normal,
    monospace: Boolean = false
) {
    Text(
        value,
        modifier = modifier,
        style = TextStyle(
            ColorProvider(color),
            size.sp,
            weight,
            fontFamily = if (monospace) FontFamily.Monospace else FontFamily.SansSerif
        ),
        maxLines = maxLines
    )
}
