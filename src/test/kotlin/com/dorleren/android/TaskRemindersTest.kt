/*
 * Checks task reminders under Robolectric. One test signs a fresh member up against the test
 * backend, creates a household and a task, and asks TaskController for the notes to schedule over
 * 7 days. It then launches MainActivity and requires the AlarmManager's scheduled alarms to match
 * those notes, by trigger time and title. The other test calls TaskAlarmReceiver directly with
 * hand-built intents and inspects what the shadow NotificationManager holds. The first test waits
 * on the "alarmCount" preference, so that value gates when the alarm list is read.
 */
package com.dorleren.android

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorleren.shared.CompanionCache
import com.dorleren.shared.tasks.TaskController
import com.dorleren.testing.Backend
import com.dorleren.ui.di.AppGraph
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Task reminders: the alarms the signed-in app sets, and the notification the receiver posts. */
@RunWith(RobolectricTestRunner::class)
class TaskRemindersTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Written as a getter, so the shadow is looked up at each use rather than once when the test
     * instance is built.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Test fun signedInAppSetsAnAlarmPerTaskNote() {
        Backend.ensure()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The block's last expression is its value, so notes holds the 7-day notes computed after
        // the task exists. CompanionCache is cleared after the household is created and before
        // either TaskController is built.
        val notes = runBlocking {
            AppGraph.signUp(Backend.email("rappel"), "secret123", "Rappel").getOrThrow()
            AppGraph.createHousehold("Maison").getOrThrow()
            CompanionCache.invalidateAll()
            TaskController().createTask("Vaisselle", 20, "week", 1, null, null)
            TaskController().notificationsToSchedule(7)
        }
        // Rules out a vacuous pass: with no notes, both maps below could be empty and still be
        // equal.
        assertTrue(notes.isNotEmpty())
        ActivityScenario.launch(MainActivity::class.java)
        // TaskNotifier counts the alarms it set once it has set them all.
        rule.waitUntil(20_000) { context.getSharedPreferences("parity", 0).getInt("alarmCount", 0) > 0 }
        val tz = TimeZone.currentSystemDefault()
        // Keys each alarm by its trigger time. If two alarms shared a time, associate would keep
        // only the last one, so the comparison assumes distinct times.
        val set = alarms.scheduledAlarms.associate { alarm ->
            alarm.triggerAtTime to shadowOf(alarm.operation).savedIntent.getStringExtra("title")
        }
        // Each note's expected fire time is 08:00 local time on its dateISO day. Notes whose
        // instant has already passed are dropped: a note for today, run at 10:00, gives an 08:00
        // instant in the past and is not expected among the alarms.
        val future = notes.map { LocalDate.parse(it.dateISO).atTime(LocalTime(8, 0)).toInstant(tz) to it.title }
            .filter { it.first.toEpochMilliseconds() > System.currentTimeMillis() }
        // Map equality means an extra alarm, a missing one, or a wrong title all fail the test.
        assertEquals(future.associate { it.first.toEpochMilliseconds() to it.second }, set)
    }

    @Test fun receiverPostsOnlyATitledAlarmWithPermission() {
        val receiver = TaskAlarmReceiver()
        // The base intent carries body and id 3 but no title. Each Intent(alarm) copy adds a title
        // without changing alarm itself, so the second onReceive gets an untitled intent.
        val alarm = Intent(context, TaskAlarmReceiver::class.java).putExtra("body", "Vaisselle").putExtra("id", 3)
        // With the permission denied, even a titled alarm posts nothing.
        shadowOf(context).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        receiver.onReceive(context, Intent(alarm).putExtra("title", "1 tâche"))
        assertEquals(0, notifications.size())
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Permission granted but no title: still nothing is posted.
        receiver.onReceive(context, alarm)
        assertEquals(0, notifications.size())
        receiver.onReceive(context, Intent(alarm).putExtra("title", "1 tâche"))
        // The notification is looked up under 3, the intent's id extra.
        val posted = notifications.getNotification(3)
        assertEquals("1 tâche", posted.extras.getString("android.title"))
        assertEquals("Vaisselle", posted.extras.getString("android.text"))
        assertEquals("tasks", posted.channelId)
    }
}
