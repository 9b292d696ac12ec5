/*
 * Schedules one alarm per upcoming task or tracker reminder, each carrying a title and body to
 * TaskAlarmReceiver. reschedule first cancels the previous batch by the count stored under KEY,
 * since request codes run 0 to count−1, then rebuilds the list for the next DAYS days and stores
 * the new count. Task reminders fall at TASK_HOUR and tracker reminders at their own hour and
 * minute, both in the device's zone. hasPostPermission and ensureChannel are separate checks that
 * reschedule does not call.
 */
package com.dorleren.android

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.dorleren.shared.tasks.TaskController
import com.dorleren.shared.trackers.TrackerController
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

/** Rappels des tâches et des suivis : une alarme par note, que [TaskAlarmReceiver] poste. */
object TaskNotifier {
    /**
     * Window in days passed to both controllers' notificationsToSchedule.
     */
    private const val DAYS = 7
    // Date-only task digests are shown at this hour.
    private val TASK_HOUR = LocalTime(8, 0)
    /**
     * Preference holding how many alarms the last reschedule set; the cancel loop reads it back.
     */
    private const val KEY = "alarmCount"

    /**
     * Below API 33 there is no runtime notification permission, so this is true there.
     */
    fun hasPostPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun ensureChannel(context: Context) {
        // Does nothing if the manager is null; calling again with the id "tasks" does not add a
        // second channel.
        context.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel("tasks", "Tâches et suivis", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /** Annule les alarmes posées la dernière fois, puis en pose une par note à venir sur [DAYS] jours. */
    suspend fun reschedule(context: Context) {
        // Without an AlarmManager it returns before cancelling, so the stored count and old alarms
        // stay.
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val prefs = context.getSharedPreferences("parity", Context.MODE_PRIVATE)
        // Request codes run from 0, so the previous count is all it takes to cancel them.
        repeat(prefs.getInt(KEY, 0)) { code ->
            PendingIntent.getBroadcast(context, code, Intent(context, TaskAlarmReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)?.let(alarms::cancel)
        }
        // Reset before fetching, so if a fetch below throws, the stored count matches the zero
        // alarms left.
        prefs.edit().putInt(KEY, 0).apply()
        val tz = TimeZone.currentSystemDefault()
        // LocalDate.parse expects an ISO date such as "2024-05-03" and throws on anything else.
        val tasks = TaskController().notificationsToSchedule(DAYS).map {
            Triple(LocalDate.parse(it.dateISO).atTime(TASK_HOUR), it.title, it.body)
        }
        val trackers = TrackerController().notificationsToSchedule(DAYS).map {
            Triple(LocalDate.parse(it.dateISO).atTime(it.hour, it.minute), it.title, it.body)
        }
        val now = Clock.System.now()
        // Past times are dropped: a task due today is skipped once 08:00 has passed. Tasks come
        // before trackers, so they get the lower codes.
        val notes = (tasks + trackers).map { (at, title, body) -> Triple(at.toInstant(tz), title, body) }
            .filter { it.first > now }
        // The list index is the request code; the notification id is code + 1, so ids start at 1.
        notes.forEachIndexed { code, (at, title, body) ->
            val intent = Intent(context, TaskAlarmReceiver::class.java)
                .putExtra("title", title).putExtra("body", body).putExtra("id", code + 1)
            // Extras do not count in intent matching, so the bare intent in the cancel loop finds
            // these, and FLAG_UPDATE_CURRENT replaces the extras of a reused code.
            val pending = PendingIntent.getBroadcast(context, code, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // Wall-clock time that wakes the device; this call is not exact and may fire later
            // while the device idles.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilliseconds(), pending)
        }
        // Saved so the next call cancels exactly codes 0 to notes.size − 1.
        prefs.edit().putInt(KEY, notes.size).apply()
    }
}
