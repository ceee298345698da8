/*
 * Builds the home-screen widget's content from today's due plant tasks and pushes it to every
 * placed widget instance. The system calls onUpdate for the given ids, while app code calls
 * updateAll to refresh all instances. Both paths share buildViews, which initializes the platform,
 * reads a snapshot of repository data, formats it and attaches a tap-to-launch intent.
 */
package app.flora.android

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

import app.flora.data.FloraRepository
import app.flora.data.emoji
import app.flora.domain.dueTasks
import app.flora.platform.FloraAndroid
import app.flora.platform.todayEpochDay

/** Home-screen widget: count + first tasks of today, tap to open. Refreshed by [updateAll]. */
class TodayWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // buildViews runs once per id here, so the repository is read again for each widget.
        for (id in appWidgetIds) appWidgetManager.updateAppWidget(id, buildViews(context))
    }

    companion object {
        fun updateAll(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, TodayWidgetProvider::class.java))
            // With no widgets placed, nothing is built and no data is read.
            if (ids.isEmpty()) return
            val views = buildViews(context)
            for (id in ids) mgr.updateAppWidget(id, views)
        }

        private fun buildViews(context: Context): RemoteViews {
            FloraAndroid.init(context)
            val repo = FloraRepository()
            // The widget shows a snapshot taken now and does not update when the data changes
            // later.
            val tasks = dueTasks(repo.data.value, todayEpochDay())
            val views = RemoteViews(context.packageName, R.layout.widget_today)
            views.setTextViewText(R.id.widget_count, "Задач на сегодня: ${tasks.size}")
            views.setTextViewText(
                R.id.widget_task,
                when {
                    tasks.isEmpty() -> "Всё под контролем"
                    // With 0 tasks the fixed message shows; with 1, its plan-type emoji and plant
                    // name; with 3, only the first two plant names, joined by " · ".
                    tasks.size == 1 -> "${tasks.first().plan.type.emoji} ${tasks.first().plant.name}"
                    else -> tasks.take(2).joinToString(" · ") { it.plant.name }
                },
            )

            // Tap → open the app.
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
                val pending = PendingIntent.getActivity(
                    context, 0, launch,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                // All three views share one PendingIntent, so tapping any of them opens the app;
                // with no launch intent, no view gets a click handler.
                views.setOnClickPendingIntent(R.id.widget_title, pending)
                views.setOnClickPendingIntent(R.id.widget_count, pending)
                views.setOnClickPendingIntent(R.id.widget_task, pending)
            }
            return views
        }
    }
}
