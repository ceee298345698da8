/*
 * Android versions of shared platform helpers: calendar arithmetic on epoch days, locale-aware
 * text formatting, exact-alarm permission checks and posting system notifications. All formatting
 * reads the mutable formattingLocale, which setFormattingLanguageCode switches. Because each
 * formatter is rebuilt on access, a switch applies to the next call without other steps.
 * Context-dependent functions obtain it from FloraAndroid.requireContext, so that must be
 * available before they run.
 */
package app.flora.platform

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

private const val CHANNEL_ID = "flora-reminders"
/**
 * Stays ru-RU until setFormattingLanguageCode picks another locale; every formatter and weekday
 * name reads it.
 */
private var formattingLocale: Locale = Locale.forLanguageTag("ru-RU")
/**
 * Custom getters create a new formatter on each access, so they always use the current
 * formattingLocale.
 */
private val shortDate get() = DateTimeFormatter.ofPattern("d MMM", formattingLocale)
private val fullDate get() = DateTimeFormatter.ofPattern("d MMMM yyyy", formattingLocale)
private val dateTime get() = DateTimeFormatter.ofPattern("d MMM, HH:mm", formattingLocale)
private val monthYear get() = DateTimeFormatter.ofPattern("LLLL yyyy", formattingLocale)

fun setFormattingLanguageCode(code: String) {
    // Any code beginning with "en" in any case, such as "EN" or "en-GB", selects en-US; every
    // other code selects ru-RU.
    formattingLocale = if (code.startsWith("en", true)) Locale.forLanguageTag("en-US") else Locale.forLanguageTag("ru-RU")
}

/**
 * Uses the system default time zone to decide which day is today.
 */
fun todayEpochDay(): Long = LocalDate.now().toEpochDay()
fun monthOfEpochDay(epochDay: Long): Int = LocalDate.ofEpochDay(epochDay).monthValue
fun yearOfEpochDay(epochDay: Long): Int = LocalDate.ofEpochDay(epochDay).year
fun dayOfMonthOfEpochDay(epochDay: Long): Int = LocalDate.ofEpochDay(epochDay).dayOfMonth
/**
 * dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so this yields 0 for Monday through 6
 * for Sunday, e.g. Wednesday gives 2.
 */
fun mondayIndexOfEpochDay(epochDay: Long): Int = LocalDate.ofEpochDay(epochDay).dayOfWeek.value - 1
/**
 * Any day of a month maps to the epoch day of that month's 1st, e.g. the 17th minus 16 days.
 */
fun firstEpochDayOfMonth(epochDay: Long): Long = LocalDate.ofEpochDay(epochDay).withDayOfMonth(1).toEpochDay()
fun lengthOfMonth(epochDay: Long): Int = LocalDate.ofEpochDay(epochDay).lengthOfMonth()

fun nowMillis(): Long = System.currentTimeMillis()
fun currentHour(): Int = LocalTime.now().hour

fun formatDate(epochDay: Long): String = LocalDate.ofEpochDay(epochDay).format(shortDate)

fun formatDateFull(epochDay: Long): String = LocalDate.ofEpochDay(epochDay).format(fullDate)

fun formatWeekday(epochDay: Long): String =
    LocalDate.ofEpochDay(epochDay).dayOfWeek.getDisplayName(TextStyle.FULL, formattingLocale)

fun formatWeekdayShort(epochDay: Long): String =
    LocalDate.ofEpochDay(epochDay).dayOfWeek.getDisplayName(TextStyle.SHORT, formattingLocale)

fun formatMonthYear(epochDay: Long): String = LocalDate.ofEpochDay(epochDay).format(monthYear)

/**
 * Converts through the device's default zone, unlike the epoch-day helpers, which carry no time
 * zone.
 */
fun formatDateTime(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(dateTime)

fun defaultServerUrl(): String = "https://plants.example"

fun platformName(): String = "Android"

fun systemLanguageCode(): String = Locale.getDefault().language

fun canScheduleExactReminders(): Boolean {
    // Before API 31 exact alarms need no special grant, so this reports them as allowed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    // A missing AlarmManager service is treated as not permitted.
    val am = FloraAndroid.requireContext().getSystemService(AlarmManager::class.java) ?: return false
    return am.canScheduleExactAlarms()
}

fun openExactReminderSettings() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    val ctx = FloraAndroid.requireContext()
    // runCatching swallows a failed launch, e.g. when no activity handles the settings action.
    runCatching {
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
            data = Uri.parse("package:${ctx.packageName}")
            // Required because the context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }
}

fun showSystemNotification(title: String, body: String) {
    val ctx = FloraAndroid.requireContext()
    // From API 33 posting needs the runtime POST_NOTIFICATIONS grant; without it the notification
    // is dropped silently.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) return
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel = NotificationChannel(CHANNEL_ID, "Напоминания", NotificationManager.IMPORTANCE_DEFAULT).apply {
        description = "Ежедневная сводка задач по уходу за растениями"
    }
    // Runs on every call; registering an existing channel ID again does not create a duplicate.
    nm.createNotificationChannel(channel)
    val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
    val pending = launch?.let {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that simply opens the app.
        PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
    val builder = Notification.Builder(ctx, CHANNEL_ID)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(Notification.BigTextStyle().bigText(body))
        .setSmallIcon(
            // Falls back to a system icon when the app has no ic_notification drawable
            ctx.resources.getIdentifier("ic_notification", "drawable", ctx.packageName)
                .takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info
        )
        .setAutoCancel(true)
    if (pending != null) builder.setContentIntent(pending)
    // The modulo keeps the millisecond clock within Int range, so separate calls normally get
    // distinct IDs and stack, while two calls in the same millisecond replace each other.
    val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
    nm.notify(id, builder.build())
}
