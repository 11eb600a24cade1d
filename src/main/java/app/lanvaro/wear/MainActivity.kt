package app.lanvaro.wear

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.media3.session.MediaController
import androidx.media3.ui.PlayerView

import app.lanvaro.media.Playback
import app.lanvaro.media.PlaybackService
import app.lanvaro.media.R
import app.lanvaro.media.YoutubeAccount

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.Executors

/** The watch app: the account screen, linking the phone's account over Wi-Fi, and the Shorts
 *  player. Views are built in code. */
class MainActivity : Activity() {
  /** Bumped on every screen change; callbacks that belong to an older screen are ignored. */
  var generation = 0
    private set
  private var link: AccountLink? = null
  private var connection: ListenableFuture<MediaController>? = null
  private var controller: MediaController? = null
  private val main = Handler(Looper.getMainLooper())
  private val io = Executors.newSingleThreadExecutor()
  private val dp = { v: Int -> (v * resources.displayMetrics.density).toInt() }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    showAccount()
  }

  override fun onStart() {
    super.onStart()
    PlaybackService.uiStarted()
  }

  override fun onStop() {
    PlaybackService.uiStopped()
    super.onStop()
  }

  override fun onDestroy() {
    generation++
    stopLink()
    WatchShorts.active = false
    connection?.let { MediaController.releaseFuture(it) }
    io.shutdownNow()
    super.onDestroy()
  }

  fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

  fun stopLink() {
    link?.stop()
    link = null
  }

  /** Shows whether an account is on the watch, with the way to link one, the Shorts and sign-out. */
  fun showAccount() {
    val list = column()
    val signedIn = YoutubeAccount.isSignedIn(this)
    val status = label(if (signedIn) "Conta conectada" else "Nenhuma conta no relógio", Ut.TEXT, 16f)
    list.addView(status)
    if (signedIn) {
      // The name needs the network, so it is asked off the main thread and shown if it answers.
      val gen = generation
      io.execute {
        val name = runCatching { YoutubeAccount.info(this).optString("name") }.getOrNull().orEmpty()
        main.post { if (gen == generation && name.isNotBlank()) status.text = "Conectado: $name" }
      }
    }
    list.addView(button("Shorts", Ut.RED) { showShorts() })
    list.addView(button(if (signedIn) "Trocar conta" else "Conectar conta do celular", Ut.SURFACE2) { showLink() })
    if (signedIn) {
      list.addView(button("Sair", Ut.SURFACE2) {
        YoutubeAccount.signOut(this)
        showAccount()
      })
    }
  }

  /** Serves the link page and shows the QR, address and code until the phone sends the account. */
  private fun showLink() {
    val list = column()
    val status = label("Preparando…", Ut.TEXT, 14f)
    val qr = ImageView(this).apply { visibility = View.GONE }
    val address = label("", Ut.TEXT, 14f)
    val code = label("", Ut.TEXT2, 14f)
    list.addView(status)
    list.addView(qr, LinearLayout.LayoutParams(dp(132), dp(132)).apply { gravity = Gravity.CENTER_HORIZONTAL })
    list.addView(address)
    list.addView(code)
    list.addView(button("Voltar", Ut.SURFACE2) { showAccount() })
    link = AccountLink(this, ShowLinkListener(generation, this, status, qr, address, code)).also { it.start() }
  }

  /** Shows the Shorts feed in the playback service, with a progress ring, play/pause and next. */
  private fun showShorts() {
    val gen = newScreen()
    val frame = FrameLayout(this).apply { setBackgroundColor(Ut.BG) }
    val playerView = PlayerView(this)
    val ring = RingProgressView(this)
    val status = label("Carregando Shorts…", Ut.TEXT2, 14f)
    val toggle = ImageButton(this).apply {
      setImageResource(R.drawable.ic_ut_pause)
      contentDescription = "Pausar"
      background = Ut.circle(Ut.SURFACE2)
    }
    val next = ImageButton(this).apply {
      setImageResource(R.drawable.ic_ut_next)
      contentDescription = "Próxima"
      background = Ut.circle(Ut.SURFACE2)
    }
    val controls = LinearLayout(this).apply {
      gravity = Gravity.CENTER
      addView(toggle, LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(12) })
      addView(next, LinearLayout.LayoutParams(dp(40), dp(40)))
    }
    val back = button("Voltar", Ut.SURFACE) { showAccount() }
    frame.addView(playerView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    frame.addView(ring, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    frame.addView(status, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
    frame.addView(back, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(16) })
    frame.addView(controls, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM).apply { bottomMargin = dp(20) })
    setContentView(frame)

    val start = start@{ mc: MediaController ->
      if (gen != generation) return@start
      playerView.player = mc
      toggle.setOnClickListener { if (mc.playWhenReady) mc.pause() else mc.play() }
      next.setOnClickListener { if (mc.hasNextMediaItem()) mc.seekToNextMediaItem() }
      WatchShorts.refresh(this, mc) { error ->
        if (gen != generation) return@refresh
        status.text = error.orEmpty()
        status.setTextColor(Ut.ERROR)
        status.visibility = if (error == null) View.GONE else View.VISIBLE
      }
      // Feeds the ring and the button from the player, and tops the queue up as it runs low.
      val tick = object : Runnable {
        override fun run() {
          if (gen != generation) return
          val duration = mc.duration
          if (duration > 0) {
            ring.progress = mc.currentPosition.toFloat() / duration
            ring.buffered = mc.bufferedPosition.toFloat() / duration
          }
          toggle.setImageResource(if (mc.playWhenReady) R.drawable.ic_ut_pause else R.drawable.ic_ut_play)
          toggle.contentDescription = if (mc.playWhenReady) "Pausar" else "Tocar"
          WatchShorts.moreIfNeeded(this@MainActivity, mc)
          main.postDelayed(this, 500)
        }
      }
      tick.run()
    }
    controller?.let(start) ?: run {
      connection = Playback.connect(this) { mc ->
        controller = mc
        start(mc)
      }
    }
  }

  /** Leaves the current screen: stops the link and the Shorts feed, and returns its generation. */
  private fun newScreen(): Int {
    stopLink()
    if (WatchShorts.active) controller?.pause()
    WatchShorts.active = false
    return ++generation
  }

  private fun column(): LinearLayout {
    newScreen()
    val list = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(dp(24), dp(28), dp(24), dp(28))
    }
    setContentView(ScrollView(this).apply {
      setBackgroundColor(Ut.BG)
      isFillViewport = true
      addView(list)
    })
    return list
  }

  private fun label(text: String, color: Int, size: Float) = TextView(this).apply {
    this.text = text
    setTextColor(color)
    textSize = size
    gravity = Gravity.CENTER
    setPadding(0, dp(4), 0, dp(4))
  }

  private fun button(text: String, fill: Int, click: () -> Unit) = TextView(this).apply {
    this.text = text
    setTextColor(Ut.TEXT)
    textSize = 14f
    gravity = Gravity.CENTER
    background = Ut.pill(fill, dp(20).toFloat())
    setPadding(dp(16), dp(10), dp(16), dp(10))
    isClickable = true
    setOnClickListener { click() }
    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
  }
}
