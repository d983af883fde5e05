/*
 * Shows an "about" dialog with the app name, the version name and code, and a changelog read from
 * the CHANGELOG.md asset. Only "## " heading lines and "- " bullet lines are rendered. The content
 * goes into a ScrollView, and the dialog is built and shown through BadgeStyle, so it gets the
 * shared theme and background.
 */
package ru.syritro.ui

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import ru.syritro.R

object AboutSystemUi {
    fun show(context: Context) {
        val themed = BadgeStyle.themedContext(context)
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28, so older devices fall back to the int
        // versionCode widened to Long.
        val versionCode =
            if (Build.VERSION.SDK_INT >= 28) packageInfo.longVersionCode
            else packageInfo.versionCode.toLong()

        val content = LinearLayout(themed).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                themed.dp(20),
                themed.dp(8),
                themed.dp(20),
                themed.dp(16),
            )
            text(context.getString(R.string.app_name), bold = true)
            text(context.getString(R.string.system_version, packageInfo.versionName, versionCode))
            text(context.getString(R.string.changelog_title), bold = true)
            // The whole asset is read on the calling thread, and a missing file throws out of show
            // before any dialog appears.
            val changelog = context.assets.open("CHANGELOG.md").bufferedReader().use { it.readText() }
            // "## " lines become bold headings with a 16dp top gap and "- " lines become bullets,
            // while every other line, including blank ones, is dropped.
            changelog.lineSequence().forEach { line ->
                when {
                    line.startsWith("## ") ->
                        text(line.removePrefix("## "), bold = true, topPadding = 16)
                    line.startsWith("- ") ->
                        text("• ${line.removePrefix("- ")}")
                }
            }
        }

        BadgeStyle.show(
            BadgeStyle.dialog(themed)
                .setTitle(R.string.about_system)
                .setView(ScrollView(themed).apply { addView(content) })
                .setPositiveButton(R.string.close, null)
        )
    }

    /**
     * Pixel values are truncated, so 20dp at density 2.75 gives 55 px.
     */
    private fun Context.dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    /**
     * Without an explicit topPadding, headings get 16dp above them and body lines get 4dp, and
     * every line keeps 4dp below.
     */
    private fun LinearLayout.text(
        value: String,
        bold: Boolean = false,
        topPadding: Int = if (bold) 16 else 4,
    ) {
        addView(TextView(context).apply {
            text = value
            textSize = if (bold) 18f else 15f
            setTextColor(if (bold) Color.WHITE else 0xffc8d6ef.toInt())
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
            // The accessibility heading flag exists only from API 28 and is set only on bold
            // lines.
            if (Build.VERSION.SDK_INT >= 28 && bold) {
                isAccessibilityHeading = true
            }
            setPadding(0, context.dp(topPadding), 0, context.dp(4))
        })
    }
}
