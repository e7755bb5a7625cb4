/*
 * Hosts the game's web view and decides when the background service runs. onCreate turns on
 * edge-to-edge with visible system bars. It stores background consent once the notice has been
 * shown and battery optimization is off. On a fresh start it also shows a dialog leading to
 * notification settings, unless that condition already holds. onResume starts
 * MidgardSegundoPlanoService under the same condition, and onDestroy stops it only when the
 * Activity is finishing. abrirLinkExterno opens checked http or https links in an outside browser,
 * and the page reaches it through a message listener limited to ALLOWED_ORIGINS.
 */
package br.com.lordenor.client

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.webkit.WebView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

class MainActivity : TauriActivity() {
  // momento da ultima abertura de link externo, para ignorar repeticoes
  // em menos de um segundo
  private var lastLinkOpenTime = 0L
  private val permissionLauncher = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions(),
    ActivityCallback(this),
  )

  override fun onCreate(savedInstanceState: Bundle?) {
    // a barra padrao some e o app passa a decidir quanto abrir pelos insets
    enableEdgeToEdge()

    super.onCreate(savedInstanceState)

    // barras do sistema visiveis; quando escondidas, voltam por gesto
    WindowInsetsControllerCompat(window, window.decorView).run {
      systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      show(WindowInsetsCompat.Type.systemBars())
    }

    // com o aviso ja exibido e a otimizacao de bateria retirada nas
    // Configuracoes, registra o consentimento de segundo plano
    val avisoExibido = MidgardAviso.avisoExibido(this)
    val bateriaLivre = isBatteryOptimizationIgnored()
    // this write runs on every creation, rotations included, whenever the three conditions hold;
    // apply stores it asynchronously
    if (!MidgardConsentimento.permitiuSegundoPlano(this) && avisoExibido && bateriaLivre) {
      getSharedPreferences("midgard_segundo_plano", MODE_PRIVATE)
        .edit()
        .putBoolean("permitiu", true)
        .apply()
    }

    // only on a fresh launch: an Activity recreated after rotation has saved state, so the dialog
    // is not shown again
    if (savedInstanceState == null) {
      val permitiu = MidgardConsentimento.permitiuSegundoPlano(this)
      val aviso = MidgardAviso.avisoExibido(this)
      val bateria = isBatteryOptimizationIgnored()
      // example: notice shown, no stored consent and battery optimization still active gives
      // false, so the dialog appears; if the notice was never shown, the dialog appears whatever
      // the other values are
      val permissaoOperacional = permitiu || (aviso && bateria)
      // this return leaves onCreate after super.onCreate and the bar setup have already run, so
      // only the dialog is skipped
      if (aviso && permissaoOperacional) return

      AlertDialog.Builder(this)
        .setMessage(
          "Para o seu personagem continuar caçando com o app em segundo plano, o LordeNor precisa ficar ativo. Você verá uma notificação fixa enquanto o jogo estiver aberto.",
        )
        .setPositiveButton("Permitir") { _, _ -> openNotificationSettings() }
        .setNegativeButton("Agora não", null)
        .show()
    }
  }

  override fun onDestroy() {
    // rotacao e mudancas de configuracao tambem destroem a Activity; o servico
    // so para quando ela esta de fato terminando
    if (isFinishing) stopService(Intent(this, MidgardSegundoPlanoService::class.java))
    super.onDestroy()
  }

  fun abrirLinkExterno(url: String?) {
    // limite de tamanho para a URL recebida pela ponte
    if (url == null || url.length > 2048) return
    val destino = Uri.parse(url)
    if (destino.scheme !in setOf("https", "http") || destino.host.isNullOrEmpty()) return
    // ignora aberturas repetidas em menos de um segundo
    val agora = SystemClock.elapsedRealtime()
    // example: calls at 5000 ms and 5600 ms open only the first link; the time is stored before
    // startActivity, so a launch that finds no browser still starts the one-second window
    if (lastLinkOpenTime != 0L && agora - lastLinkOpenTime < 1_000L) return
    lastLinkOpenTime = agora
    val externo = Intent(Intent.ACTION_VIEW, destino).apply {
      addCategory(Intent.CATEGORY_BROWSABLE)
    }
    // sem navegador disponivel, a abertura e ignorada
    try {
      startActivity(externo)
    } catch (_: ActivityNotFoundException) {
    }
  }

  override fun onResume() {
    super.onResume()
    // inicia o servico de segundo plano quando o aviso foi exibido e ha permissao
    val permitiu = MidgardConsentimento.permitiuSegundoPlano(this)
    val aviso = MidgardAviso.avisoExibido(this)
    val bateria = isBatteryOptimizationIgnored()
    // same condition as the dialog check in onCreate: the service starts only when the notice was
    // shown and either consent is stored or battery optimization is off
    if (!aviso || (!permitiu && !(aviso && bateria))) return

    // falha ao iniciar o servico nao derruba a Activity
    try {
      val servico = Intent(this, MidgardSegundoPlanoService::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // from Android 8 a background start needs startForegroundService, and the service must
        // then call startForeground itself
        ContextCompat.startForegroundService(this, servico)
      } else {
        startService(servico)
      }
    } catch (_: IllegalStateException) {
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) {
      // reaplica no foco a mesma configuracao das barras do sistema
      WindowInsetsControllerCompat(window, window.decorView).run {
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        show(WindowInsetsCompat.Type.systemBars())
      }
    }
  }

  override fun setupWebMessageListener(webView: RustWebView) {
    // prioridade do renderer da WebView
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // false keeps the important priority even while the web view is not visible, so the renderer
      // is not demoted with the app in the background
      webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
    }
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
    val messageListener = ActivityCallback(this)
    // the page gets an object named midgardLinkExterno only when its origin is in ALLOWED_ORIGINS;
    // messages go to an ActivityCallback holding this Activity
    WebViewCompat.addWebMessageListener(
      webView,
      "midgardLinkExterno",
      ALLOWED_ORIGINS,
      messageListener,
    )
  }

  fun openNotificationSettings() {
    // before Android 8 there is no per-app notification settings screen, so the app details page
    // opens instead
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
    } else {
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
    }
    try {
      startActivity(intent)
    } catch (_: ActivityNotFoundException) {
    }
  }

  fun isBatteryOptimizationIgnored(): Boolean {
    val power = getSystemService(Context.POWER_SERVICE) as PowerManager
    return power.isIgnoringBatteryOptimizations(packageName)
  }

  fun requestBatteryOptimizationExemption() {
    if (isBatteryOptimizationIgnored()) return
    val targeted = Intent(
      Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
      Uri.parse("package:$packageName"),
    )
    try {
      startActivity(targeted)
    } catch (_: ActivityNotFoundException) {
      // sem a tela de isencao direta, abre a lista geral de otimizacao de bateria
      try {
        startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
      } catch (_: ActivityNotFoundException) {
      }
    }
  }

  companion object {
    // a ponte de links externos aceita apenas a origem de producao do client
    val ALLOWED_ORIGINS = setOf("https://play.example")

    // origens de todos os ambientes do client
    private val CLIENT_ORIGINS = setOf(
      "https://sandbox.example",
      "https://test1.example",
      "https://test2.example",
      "https://test3.example",
      "https://play.example",
    )
  }
}
