/*
 * Turns a broadcast carrying a task's title, body and id into a notification on the "tasks"
 * channel, whose tap brings MainActivity forward. The channel is ensured before the notification
 * is built, and nothing is posted without post permission.
 */
package com.dorleren.android

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Poste la notification d'une tâche à partir des extras de l'intent (titre, corps, id).
 */
class TaskAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!TaskNotifier.hasPostPermission(context)) return
        TaskNotifier.ensureChannel(context)
        // A missing title drops the broadcast entirely, while a missing body just leaves the text
        // empty.
        val title = intent.getStringExtra("title") ?: return
        val body = intent.getStringExtra("body") ?: ""
        // Without an id, each such notification uses 1, so each one replaces the previous one.
        val id = intent.getIntExtra("id", 1)

        // Tapper la notification ouvre l'app.
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val note = Notification.Builder(context, "tasks")
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        context.getSystemService(NotificationManager::class.java)?.notify(id, note)
    }
}
