/*
 * Runs queued downloads in a foreground service on one background thread, taking jobs from
 * Downloads until none is left and showing the current job's progress in one ongoing notification.
 * Each start command returns the service to the foreground and submits a drain only when none is
 * running. When a drain ends, it either submits another because jobs remain or stops the service
 * for the newest start id.
 */
package app.lanvaro.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.Executors

/**
 * Foreground service that works through the download queue one job at a time.
 */
class DownloadService : Service() {
  /**
   * One thread, so queued drains and their jobs run strictly one after another.
   */
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * Written on both the main and the worker thread, hence volatile.
   */
  @Volatile private var running = false
  /**
   * stopSelfResult with an older id returns false, so a command that arrives during a drain keeps
   * the service alive.
   */
  @Volatile private var lastStartId = 0

  private val manager by lazy {
    getSystemService(NotificationManager::class.java)
  }

  override fun onCreate() {
    super.onCreate()
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW)
    )
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    startForeground(ID, notification("Preparando download…", -1.0), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    lastStartId = startId
    if (!running) {
      running = true
      worker.execute(::drain)
    }
    return START_NOT_STICKY
  }

  private fun drain() {
    try {
      while (true) {
        val job = Downloads.nextQueued(this) ?: return
        val id = job.getString("id")
        val title = job.optString("title").ifBlank { "Lanvaro" }
        var lastReport = 0L
        manager.notify(ID, notification(title, 0.0))
        Downloads.run(this, job) { progress ->
          // Throttle both the progress report and the notification update.
          val now = SystemClock.elapsedRealtime()
          // At most one update per 500 ms: callbacks at 1000, 1300 and 1600 ms report only 1000
          // and 1600.
          if (now - lastReport > 500) {
            lastReport = now
            Downloads.reportProgress(this, id, progress)
            manager.notify(ID, notification(title, progress))
          }
        }
      }
    } catch (e: Throwable) {
      // Caught here, so a failing job does not take the app's process down with the worker thread.
      Log.w("Lanvaro", "download queue", e)
    } finally {
      running = false
      // Keep going while jobs are queued, otherwise stop the service, unless a start command came
      // in meanwhile: its drain is already queued.
      val startId = lastStartId
      if (Downloads.hasQueued(this)) {
        running = true
        worker.execute(::drain)
      } else if (stopSelfResult(startId)) {
        // Reached only when the stop was accepted, so no newer start command is pending.
        stopForeground(STOP_FOREGROUND_REMOVE)
      }
    }
  }

  private fun notification(title: String, progress: Double): Notification {
    val builder = Notification.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_lanvaro_notification)
      .setContentTitle(title)
      .setContentText(if (progress < 0) "Na fila" else "Baixando ${(progress * 100).toInt()}%")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
    // A negative progress gives an indeterminate bar; otherwise 0.437 shows 43, because toInt
    // truncates.
    if (progress >= 0) builder.setProgress(100, (progress * 100).toInt(), false)
    else builder.setProgress(0, 0, true)
    // Tapping opens the app's launch activity when the package has one.
    packageManager.getLaunchIntentForPackage(packageName)?.let {
      builder.setContentIntent(
        PendingIntent.getActivity(
          this, 0, it, PendingIntent.FLAG_IMMUTABLE
        )
      )
    }
    return builder.build()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    worker.shutdown()
    super.onDestroy()
  }

  private companion object {
    const val CHANNEL = "lanvaro.downloads"
    const val ID = 4107
  }
}
