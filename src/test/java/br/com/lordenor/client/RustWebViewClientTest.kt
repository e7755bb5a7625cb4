/*
 * Robolectric tests of RustWebViewClient against the Rust object. Each test fills Rust's maps and
 * sets to choose what Rust serves, which views use the asset loader, and which navigations it
 * takes. The client under test is the one TauriActivity attached to the launched MainActivity's
 * web view. Page events are checked in the log under the tag Rust. The renderer-loss tests check
 * the restart through ProcessPhoenix, the notice posted under id 2, and whether the process is
 * killed.
 */
package br.com.lordenor.client

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import com.jakewharton.processphoenix.PhoenixActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class RustWebViewClientTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val webView =
    activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RustWebView
  private val client = shadowOf(webView).webViewClient as RustWebViewClient

  /**
   * A minimal main-frame GET with no headers; only the URL changes between calls.
   */
  private fun pedido(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  /**
   * Headers may be null, which is a case the client must still handle when it adds its own header.
   */
  private fun html(headers: Map<String, String>?) =
    WebResourceResponse("text/html", "utf-8", 200, "OK", headers, "<p>rust</p>".byteInputStream())

  /**
   * Reports a crash or a kill, with priority 0 at exit, to the client. The result is whether the
   * client handled the loss.
   */
  private fun semRenderer(crash: Boolean) = client.onRenderProcessGone(
    webView,
    object : RenderProcessGoneDetail() {
      override fun didCrash() = crash
      override fun rendererPriorityAtExit() = 0
    },
  )

  @Test
  fun requestsGoToTheAssetLoaderWhenRustSaysSo() {
    // Only views whose id is in assetLoaderIds use the loader. With no domain set, the domain is
    // WebViewAssetLoader.DEFAULT_DOMAIN.
    Rust.assetLoaderIds += webView.id
    val ativo = client.shouldInterceptRequest(
      webView,
      pedido("https://appassets.androidplatform.net/images/android-logo-mask.png"),
    )
    assertEquals("image/png", ativo!!.mimeType)
    assertNotNull(ativo.data)
    // A URL outside the loader's domain that Rust has no answer for gets null, so the WebView
    // loads it itself.
    assertNull(client.shouldInterceptRequest(webView, pedido("https://play.example/")))
  }

  @Test
  fun rustAnswersGetNoStoreAndNullIsLeftToTheWebView() {
    Rust.responses["https://play.example/sem"] = html(null)
    Rust.responses["https://play.example/com"] = html(mutableMapOf("X-Rust" to "1"))
    val sem = client.shouldInterceptRequest(webView, pedido("https://play.example/sem"))
    // The client adds Cache-Control: no-store to every Rust response. It creates the header map
    // when Rust gave none and keeps the headers Rust set.
    assertEquals(mapOf("Cache-Control" to "no-store"), sem!!.responseHeaders)
    val com = client.shouldInterceptRequest(webView, pedido("https://play.example/com"))
    assertEquals(mapOf("X-Rust" to "1", "Cache-Control" to "no-store"), com!!.responseHeaders)
    assertNull(client.shouldInterceptRequest(webView, pedido("https://play.example/nada")))
  }

  @Test
  fun initScriptsRunOnlyForPagesRustDidNotServeAndEventsReachRust() {
    webView.initScripts = listOf("window.iniciado = true")
    Rust.responses["https://play.example/servida"] = html(null)
    client.shouldInterceptRequest(webView, pedido("https://play.example/servida"))
    client.onPageStarted(webView, "https://play.example/servida", null)
    // The page Rust served got no init script.
    assertNull(shadowOf(webView).lastEvaluatedJavascript)
    client.shouldInterceptRequest(webView, pedido("https://play.example/livre"))
    client.onPageStarted(webView, "https://play.example/livre", null)
    // The page Rust did not answer runs initScripts when it starts.
    assertEquals("window.iniciado = true", shadowOf(webView).lastEvaluatedJavascript)
    client.onPageFinished(webView, "https://play.example/livre")
    // Both starts and the finish reach Rust with the view id, whether or not Rust served the page.
    assertEquals(
      listOf(
        "onPageLoading ${webView.id} https://play.example/servida",
        "onPageLoading ${webView.id} https://play.example/livre",
        "onPageLoaded ${webView.id} https://play.example/livre",
      ),
      ShadowLog.getLogsForTag("Rust").map { it.msg },
    )
  }

  @Test
  fun rustDecidesNavigation() {
    Rust.overriddenUrls += "https://play.example/tomada"
    // Rust's answer is the result: true tells the WebView not to load the URL.
    assertTrue(client.shouldOverrideUrlLoading(webView, pedido("https://play.example/tomada")))
    assertFalse(client.shouldOverrideUrlLoading(webView, pedido("https://play.example/segue")))
  }

  @Test
  fun connectionErrorReloadsOnceThroughTheNextRequest() {
    val erro = object : WebResourceError() {
      override fun getErrorCode() = WebViewClient.ERROR_CONNECT
      override fun getDescription() = "sem conexao"
    }
    val url = "https://play.example/caiu"
    client.onReceivedError(webView, pedido(url), erro)
    // The first connection error reloads the failed URL at once.
    assertEquals(url, shadowOf(webView).lastLoadedUrl)
    webView.loadUrl("about:blank")
    assertNull(client.shouldInterceptRequest(webView, pedido(url)))
    shadowOf(Looper.getMainLooper()).idle()
    // After a blank page, the next request for that URL passes to the WebView as null, and idling
    // shows that a load of the same URL was posted.
    assertEquals(url, shadowOf(webView).lastLoadedUrl)
    webView.loadUrl("about:blank")
    client.shouldInterceptRequest(webView, pedido(url))
    client.onReceivedError(webView, pedido(url), erro)
    shadowOf(Looper.getMainLooper()).idle()
    // A second error for that URL loads nothing, so the blank page stays and the reload happens
    // only once.
    assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
  }

  @Test
  fun rendererGoneRestartsThroughPhoenix() {
    // Returning true keeps the WebView from taking the app down with the lost renderer. The dead
    // view is detached and destroyed.
    assertTrue(semRenderer(crash = true))
    assertNull(webView.parent)
    assertTrue(shadowOf(webView).wasDestroyCalled())
    val reinicio = shadowOf(activity).nextStartedActivity
    // The restart goes through ProcessPhoenix's activity, carrying MainActivity as the intent to
    // relaunch. The process itself is not killed on this first loss.
    assertEquals(PhoenixActivity::class.java.name, reinicio.component!!.className)
    val entrada = reinicio.getParcelableArrayListExtra("phoenix_restart_intents", Intent::class.java)
    assertEquals(MainActivity::class.java.name, entrada!![0].component!!.className)
    assertFalse(ShadowProcess.wasKilled(Process.myPid()))
  }

  @Test
  fun rendererGoneAgainWithinAMinuteNotifiesAndKills() {
    semRenderer(crash = true)
    // Drains the first restart, so the next read shows only what the second loss started.
    shadowOf(activity).nextStartedActivity
    // A second loss with no time passed gives up on restarting. It posts notice 2, finishes the
    // activity and kills the process. A kill (didCrash false) gets the memory text.
    assertTrue(semRenderer(crash = false))
    assertNull(shadowOf(activity).nextStartedActivity)
    val notificacoes = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val aviso = shadowOf(notificacoes).getNotification(2)
    assertEquals(
      "O Android fechou o jogo para liberar memória. Toque para voltar.",
      aviso.extras.getString(Notification.EXTRA_TEXT),
    )
    assertTrue(activity.isFinishing)
    assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    // A crash gets the error text instead, replacing the notice under the same id.
    semRenderer(crash = true)
    assertEquals(
      "O jogo fechou por um erro. Toque para voltar.",
      shadowOf(notificacoes).getNotification(2).extras.getString(Notification.EXTRA_TEXT),
    )
    notificacoes.cancelAll()
    shadowOf(notificacoes).setNotificationsEnabled(false)
    semRenderer(crash = true)
    // With notifications disabled, no notice is posted for id 2.
    assertNull(shadowOf(notificacoes).getNotification(2))
  }
}
