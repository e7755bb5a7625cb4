/*
 * Foreground service that keeps the CPU awake with a partial wake lock from onCreate to onDestroy
 * and shows an ongoing low-priority notification while it runs. Each start command rebuilds the
 * channel and notification and moves the service to the foreground. The notification's close
 * action sends ACTION_FECHAR_O_JOGO back to this service, which then finishes every app task and
 * stops. START_NOT_STICKY means the system does not recreate it after a kill.
 */
package br.com.lordenor.client

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Servico em primeiro plano que mantem o jogo ativo com o app em segundo plano.
 */
class MidgardSegundoPlanoService : Service() {
  /**
   * non-null only between onCreate and onDestroy
   */
  private var wakeLock: PowerManager.WakeLock? = null

  override fun onBind(intent: Intent?) = null

  override fun onCreate() {
    super.onCreate()
    // lock parcial: mantem so a CPU enquanto o servico estiver no ar
    val power = getSystemService(POWER_SERVICE) as PowerManager
    wakeLock = power.newWakeLock(
      PowerManager.PARTIAL_WAKE_LOCK,
      "lordenor:segundo-plano",
    ).apply {
      // without reference counting, one release frees the lock however often it was acquired;
      // acquire has no timeout, so only onDestroy lets it go
      setReferenceCounted(false)
      acquire()
    }
  }

  override fun onDestroy() {
    wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
    wakeLock = null
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_FECHAR_O_JOGO) {
      val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      // finishing the tasks also finishes MainActivity, whose onDestroy stops this service as well
      activityManager.appTasks.forEach { it.finishAndRemoveTask() }
      stopSelf()
      return START_NOT_STICKY
    }

    // creating a channel whose id already exists does not duplicate it, so doing this on every
    // start is harmless
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val canal = NotificationChannel(
        CHANNEL_ID,
        "Segundo plano",
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        setShowBadge(false)
      }
      (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        .createNotificationChannel(canal)
    }

    // tocar na notificacao volta para o jogo
    val pendingIntent = PendingIntent.getActivity(
      this,
      0,
      Intent(this, MainActivity::class.java)
        .setAction(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    // acao da notificacao que fecha o jogo
    val actionIntent = PendingIntent.getService(
      this,
      1,
      Intent(this, MidgardSegundoPlanoService::class.java)
        .setAction(ACTION_FECHAR_O_JOGO),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val notification = NotificationCompat.Builder(this, CHANNEL_ID).run {
      setSmallIcon(R.drawable.ic_stat_cacar)
      setContentTitle("LordeNor ativo")
      setContentText("Seu personagem continua conectado.")
      setOngoing(true)
      setPriority(NotificationCompat.PRIORITY_LOW)
      setCategory(Notification.CATEGORY_SERVICE)
      setContentIntent(pendingIntent)
      addAction(NotificationCompat.Action(0, "Fechar o jogo", actionIntent))
      build()
    }

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // from Android 14 the foreground type must be passed; notification id 1 differs from the
        // id 2 used for the renderer-crash notice, so neither replaces the other
        ServiceCompat.startForeground(
          this,
          1,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH,
        )
      } else {
        startForeground(1, notification)
      }
    } catch (_: IllegalStateException) {
      // if the system refuses the promotion, the service stops instead of running without its
      // notification
      stopSelf()
    }
    return START_NOT_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    super.onTaskRemoved(rootIntent)
    // o servico acompanha a tarefa: ao retira-la dos recentes, encerra
    stopSelf()
  }

  companion object {
    private const val ACTION_FECHAR_O_JOGO =
      "br.com.lordenor.client.FECHAR_O_JOGO"
    private const val CHANNEL_ID = "midgard_segundo_plano"
  }
}
