/*
 * Robolectric tests of MidgardSegundoPlanoService: the wake lock and foreground notification it
 * sets up, what happens when promotion is refused, its close action, and removal of the task. The
 * field initializers create the service anew for each test, so onCreate has run before each test
 * body. onStartCommand is called by hand, with null or with the intent saved in the close action.
 */
package br.com.lordenor.client

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MidgardSegundoPlanoServiceTest {
  private val controller = Robolectric.buildService(MidgardSegundoPlanoService::class.java)
  private val service = controller.create().get()

  @Test
  fun runsForegroundWithItsNotificationAndWakeLock() {
    // The wake lock is already held after create alone, before any start command. It is not
    // reference counted, so the single release on destroy frees it.
    val wakeLock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(wakeLock.isHeld)
    assertFalse(shadowOf(wakeLock).isReferenceCounted)
    // START_NOT_STICKY: the system is not asked to restart the service after it kills the service.
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
    val canal = (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
      .getNotificationChannel("midgard_segundo_plano")
    assertEquals(NotificationManager.IMPORTANCE_LOW, canal.importance)
    assertEquals(1, shadowOf(service).lastForegroundNotificationId)
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH, service.foregroundServiceType)
    val notificacao = shadowOf(service).lastForegroundNotification
    assertEquals(R.drawable.ic_stat_cacar, notificacao.smallIcon.resId)
    assertEquals("LordeNor ativo", notificacao.extras.getString(Notification.EXTRA_TITLE))
    assertTrue(notificacao.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals("Fechar o jogo", notificacao.actions[0].title)
    assertEquals(
      MainActivity::class.java.name,
      shadowOf(notificacao.contentIntent).savedIntent.component!!.className,
    )
    controller.destroy()
    assertFalse(wakeLock.isHeld)
  }

  @Test
  fun refusedPromotionStopsIt() {
    // When startForeground throws, the service stops itself instead of letting the exception
    // escape.
    shadowOf(service).setThrowInStartForeground(IllegalStateException("recusado"))
    service.onStartCommand(null, 0, 1)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun closeActionFinishesTheTasksAndStops() {
    val tarefa = ShadowAppTask.newInstance()
    shadowOf(service.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
      .setAppTasks(listOf(tarefa))
    service.onStartCommand(null, 0, 1)
    // The close action's PendingIntent is taken from the posted notification, and its saved Intent
    // is replayed through onStartCommand.
    val fechar = shadowOf(service).lastForegroundNotification.actions[0].actionIntent
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(shadowOf(fechar).savedIntent, 0, 2))
    assertTrue(shadowOf(tarefa).isFinishedAndRemoved)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun removingTheTaskStopsIt() {
    // Removing the app's task, as when the player swipes it out of recents, stops the service.
    service.onTaskRemoved(null)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }
}
