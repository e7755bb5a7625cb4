/*
 * Connects a RustWebView to the Rust side. Page start and finish events go to Rust by web view id.
 * Each request is served either by an asset loader or by Rust.handleRequest, and
 * Rust.shouldOverride decides navigations. handledUrls records whether Rust answered a URL, which
 * decides init script injection in onPageStarted. pendingRedirectUrl and lastRequestUri carry a
 * connection-error retry from onReceivedError into the next intercepted request. When the renderer
 * dies, the view is destroyed and the process either restarts through PhoenixActivity, at most
 * once a minute while the UI is started, or notifies the player and kills itself.
 */
package br.com.lordenor.client

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.webkit.WebViewAssetLoader
import com.jakewharton.processphoenix.PhoenixActivity

class RustWebViewClient(webView: RustWebView, context: Context) : WebViewClient() {
  /**
   * set by onReceivedError; the next shouldInterceptRequest posts one reload of it and clears it
   */
  private var pendingRedirectUrl: String? = null
  private var lastRequestUri: Uri? = null
  private var currentUrl = "about:blank"
  /**
   * per URL, whether Rust.handleRequest answered it; URLs served by the asset loader are never
   * recorded, so a missing key skips init scripts just like true
   */
  private val handledUrls = mutableMapOf<String, Boolean>()

  // the asset loader domain comes from Rust, by the webview id
  private val assetLoader = WebViewAssetLoader.Builder()
    .apply {
      // the domain is read once, when the client is built, so Rust must already know it for this
      // id
      val id = webView.id
      val domain = Rust.assetLoaderDomain(id)
      val assetHandler = WebViewAssetLoader.AssetsPathHandler(context)

      setDomain(domain)
      addPathHandler("/", assetHandler)
    }
    .build()

  override fun onPageFinished(view: WebView, url: String) {
    val id = (view as RustWebView).id

    Rust.onPageLoaded(id, url)
  }

  override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
    currentUrl = url

    // init scripts are injected only when the page request was not handled by Rust
    if (handledUrls[url] == false) {
      val initScripts = (view as RustWebView).initScripts

      for (initScript in initScripts) {
        view.evaluateJavascript(initScript, null)
      }
    }

    val id = (view as RustWebView).id
    Rust.onPageLoading(id, url)

  }

  override fun onReceivedError(
    view: WebView,
    request: WebResourceRequest,
    error: WebResourceError,
  ) {
    // connection error on the main frame for a url other than the last intercepted
    // request: load it again and mark it as the pending redirect
    if (error.errorCode == ERROR_CONNECT) {
      // after the retried load is intercepted, lastRequestUri equals this URL, so a second
      // connection failure for it falls through to super
      if (request.isForMainFrame && request.url != lastRequestUri) {
        view.stopLoading()
        view.loadUrl(request.url.toString())
        pendingRedirectUrl = request.url.toString()
        return
      }
    }

    super.onReceivedError(view, request, error)
  }

  override fun onRenderProcessGone(
    view: WebView,
    detail: RenderProcessGoneDetail,
  ): Boolean {
    // didCrash false means the system killed the renderer; that picks the memory wording of the
    // notice
    val memoria = !detail.didCrash()
    // o log traz apenas o motivo e a prioridade do renderer, sem URL nem dados do personagem
    Log.w(
      "LordeNor",
      "renderer da WebView foi embora: memoria=$memoria prioridade=${detail.rendererPriorityAtExit()}",
    )
    val contexto = view.context.applicationContext
    // unwraps ContextWrapper layers until an Activity turns up; null if none does
    val activity = generateSequence(view.context) {
      (it as? ContextWrapper)?.baseContext
    }.filterIsInstance<Activity>().firstOrNull()
    // false when the Activity is not a LifecycleOwner or is below STARTED
    val interfaceAtiva = activity != null &&
      (activity as? LifecycleOwner)?.let {
        it.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
      } == true
    // retira e destroi a WebView cujo renderer morreu
    (view.parent as? ViewGroup)?.removeView(view)
    view.destroy()

    // com a interface ativa, reabre o jogo no maximo uma vez por minuto; uma marca
    // fora do intervalo valido nao impede a reabertura
    val agora = SystemClock.elapsedRealtime()
    if (activity != null && interfaceAtiva) {
      val preferencias = contexto.getSharedPreferences("midgard_renderer", Context.MODE_PRIVATE)
      val ultimaReentrada = preferencias.getLong("reabriu_em", 0)
      // 0 (never reopened) or a stamp above now, as after a reboot resets elapsedRealtime, is out
      // of range and allows a reopen; example: stamp 200000 and now 230000 gives 30000 ms, so no
      // reopen and the code goes on to the notice and the kill
      if (ultimaReentrada !in 1..agora || agora - ultimaReentrada >= 60_000) {
        preferencias
          .edit()
          .putLong("reabriu_em", agora)
          // gravacao sincrona: o processo e encerrado logo em seguida
          .commit()
        // reinicia o processo pela PhoenixActivity, abrindo a MainActivity numa tarefa nova
        val entrada = Intent(activity, MainActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val reinicio = Intent(activity, PhoenixActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .putParcelableArrayListExtra(
            "phoenix_restart_intents",
            arrayListOf(entrada),
          )
          .putExtra("phoenix_main_process_pid", Process.myPid())
        activity.startActivity(reinicio)
        // true tells the WebView the loss was handled, so it does not crash the app process itself
        return true
      }
    }

    val mensagem = if (memoria) {
      "O Android fechou o jogo para liberar memória. Toque para voltar."
    } else {
      "O jogo fechou por um erro. Toque para voltar."
    }
    // the notice goes out only when MidgardAviso.avisoExibido is true; otherwise the process just
    // ends
    if (MidgardAviso.avisoExibido(contexto)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val canal = NotificationChannel(
          "midgard_jogo_fechado",
          "Jogo fechado",
          NotificationManager.IMPORTANCE_HIGH,
        )
        (contexto.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
          .createNotificationChannel(canal)
      }
      val intent = PendingIntent.getActivity(
        /* context = */ contexto,
        /* requestCode = */ 0,
        /* intent = */
        Intent(contexto, MainActivity::class.java)
          .setAction(Intent.ACTION_MAIN)
          .addCategory(Intent.CATEGORY_LAUNCHER)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        /* flags = */ PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      val aviso = NotificationCompat.Builder(contexto, "midgard_jogo_fechado").run {
        setSmallIcon(R.drawable.ic_stat_cacar)
        setContentTitle("LordeNor fechado")
        setContentText(mensagem)
        // texto expandido com a mensagem completa
        setStyle(NotificationCompat.BigTextStyle().bigText(mensagem))
        setAutoCancel(true)
        setContentIntent(intent)
        build()
      }
      // sem permissao de notificacao, o aviso e apenas descartado
      runCatching { NotificationManagerCompat.from(contexto).notify(2, aviso) }
        .onFailure { if (it !is SecurityException) throw it }
    }
    // finishAndRemoveTask also drops the game from the recents list before the kill
    if (activity != null && interfaceAtiva) {
      activity.finishAndRemoveTask()
    }
    // sem renderer, o processo e encerrado
    Process.killProcess(Process.myPid())
    return true
  }

  override fun shouldInterceptRequest(
    view: WebView,
    request: WebResourceRequest,
  ): WebResourceResponse? {
    // a reload pending from onReceivedError is posted once and this request is left to the webview
    pendingRedirectUrl?.let {
      // shouldInterceptRequest runs off the main thread, so loadUrl is posted to the main looper
      Handler(Looper.getMainLooper()).post {
        view.loadUrl(it)
      }
      pendingRedirectUrl = null
      return null
    }

    lastRequestUri = request.url
    val webView = view as RustWebView

    return if (Rust.withAssetLoader(webView.id)) {
      assetLoader.shouldInterceptRequest(request.url)
    } else {
      val response = Rust.handleRequest(webView.id, request, webView.requestOptions)

      if (response == null) {
        // a null response lets the WebView load the URL itself, and onPageStarted will then inject
        // the init scripts
        handledUrls[request.url.toString()] = false
      } else {
        handledUrls[request.url.toString()] = true
        if (response.responseHeaders != null) {
          // no-store keeps the WebView from caching Rust responses, so every load asks Rust again
          response.responseHeaders.put("Cache-Control", "no-store")
        } else {
          response.responseHeaders = mapOf("Cache-Control" to "no-store")
        }
      }

      response
    }
  }

  override fun shouldOverrideUrlLoading(
    view: WebView,
    request: WebResourceRequest,
  ): Boolean {
    val id = (view as RustWebView).id
    val url = request.url.toString()

    // true cancels the navigation in the WebView; false lets it proceed
    return Rust.shouldOverride(id, url)
  }
}
