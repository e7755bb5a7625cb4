/*
 * Robolectric tests of MainActivity's start-up, its background consent and notice dialog, the
 * lifetime of MidgardSegundoPlanoService, the external-link bridge and the battery-exemption
 * request. Tests that depend on notification and battery state call condicoes first, because
 * consent, the dialog and the service all follow those two conditions. Results are read back from
 * Robolectric's shadows: started activities and services, the latest dialog, and the renderer
 * priority that ShadowPrioridadeWebView records. Queues such as nextStartedActivity are consumed
 * on read, so each read shows only what started since the previous read.
 */
package br.com.lordenor.client

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWebView

// records the renderer priority, which Robolectric's WebView drops
@Implements(WebView::class)
class ShadowPrioridadeWebView : ShadowWebView() {
  /**
   * Null until the web view calls setRendererPriorityPolicy. It then holds the priority and the
   * waived-when-not-visible flag as one pair, so a single assertEquals checks both.
   */
  var prioridade: Pair<Int, Boolean>? = null

  @Implementation
  protected fun setRendererPriorityPolicy(priority: Int, waivedWhenNotVisible: Boolean) {
    prioridade = priority to waivedWhenNotVisible
  }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val app: Application = RuntimeEnvironment.getApplication()

  /**
   * Sets the two conditions the activity checks: whether the app's notifications are enabled (the
   * flag MidgardAviso.avisoExibido reads) and whether this package is exempt from battery
   * optimizations. A call made after launch still changes later checks, as the last battery test
   * shows.
   */
  private fun condicoes(notificacoes: Boolean, bateriaLivre: Boolean) {
    shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
      .setNotificationsEnabled(notificacoes)
    shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
      .setIgnoringBatteryOptimizations(app.packageName, bateriaLivre)
  }

  /**
   * setup() drives create, start, post-create, resume and visible, so any checks made on resume
   * have run before it returns.
   */
  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

  @Test
  @Config(shadows = [ShadowPrioridadeWebView::class])
  fun startShowsTheGameEdgeToEdgeWithTheBarsShown() {
    val activity = launch().get()
    // The game's web view is the content view's only child, since TauriActivity passes it to
    // setContentView.
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    assertTrue(webView is RustWebView)
    assertTrue((webView as WebView).settings.javaScriptEnabled)
    assertTrue(shadowOf(webView).webViewClient is RustWebViewClient)
    // TauriActivity loads ALLOWED_ORIGINS.first(), so this pins that first origin to the same
    // value the link test passes as the source origin.
    assertEquals("https://play.example", shadowOf(webView).lastLoadedUrl)
    val prioridade = Shadow.extract<ShadowPrioridadeWebView>(webView).prioridade
    // Important priority that is not waived when the view is hidden, so the renderer keeps its
    // priority while the game is in the background.
    assertEquals(WebView.RENDERER_PRIORITY_IMPORTANT to false, prioridade)
    assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
    val barras = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
    val porGesto = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    // The bars come back on a swipe. The behavior is then reset by hand, and a focus gain must
    // restore it, so it is applied again on focus as well as at start.
    assertEquals(porGesto, barras.systemBarsBehavior)
    barras.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
    activity.onWindowFocusChanged(true)
    assertEquals(porGesto, barras.systemBarsBehavior)
  }

  @Test
  fun consentIsStoredOnlyWithTheNoticeShownAndBatteryFree() {
    condicoes(notificacoes = false, bateriaLivre = true)
    launch()
    assertFalse(MidgardConsentimento.permitiuSegundoPlano(app))
    condicoes(notificacoes = true, bateriaLivre = true)
    launch()
    assertTrue(MidgardConsentimento.permitiuSegundoPlano(app))
  }

  @Test
  fun dialogPermitirOpensTheNotificationSettings() {
    condicoes(notificacoes = true, bateriaLivre = false)
    val activity = launch().get()
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // The click's work runs on the main looper, so the looper is idled before the started activity
    // is read.
    shadowOf(Looper.getMainLooper()).idle()
    val aberta = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, aberta.action)
    // The settings page is opened for this package through EXTRA_APP_PACKAGE.
    assertEquals(app.packageName, aberta.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }

  @Test
  fun dialogAgoraNaoOnlyCloses() {
    val activity = launch().get()
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(dialog.isShowing)
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun noDialogWithTheConditionHeldOrOnRecreation() {
    condicoes(notificacoes = true, bateriaLivre = true)
    launch()
    assertNull(ShadowDialog.getLatestDialog())
    condicoes(notificacoes = false, bateriaLivre = false)
    // Passing a Bundle to setup simulates recreation from saved state. No dialog may appear then,
    // even though both conditions now fail.
    Robolectric.buildActivity(MainActivity::class.java).setup(Bundle())
    assertNull(ShadowDialog.getLatestDialog())
  }

  @Test
  fun serviceStartsOnResumeAndStopsOnlyWhenFinishing() {
    condicoes(notificacoes = true, bateriaLivre = true)
    val controller = launch()
    val servico = shadowOf(app).nextStartedService
    assertEquals(MidgardSegundoPlanoService::class.java.name, servico.component!!.className)
    controller.pause().stop().destroy()
    assertNull(shadowOf(app).nextStoppedService)
    val terminando = launch()
    terminando.get().finish()
    terminando.pause().stop().destroy()
    assertEquals(servico.component, shadowOf(app).nextStoppedService.component)
  }

  @Test
  fun serviceDoesNotStartWithoutTheCondition() {
    condicoes(notificacoes = false, bateriaLivre = true)
    launch()
    condicoes(notificacoes = true, bateriaLivre = false)
    launch()
    // Each condition alone is not enough: neither launch, each lacking one condition, started the
    // service.
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun pageMessageOpensTheLinkInABrowser() {
    val activity = launch().get()
    val mensagem = WebMessageCompat("https://forum.example/topico")
    // The reply proxy is required by the signature, but onPostMessage never uses it.
    val resposta = object : JavaScriptReplyProxy() {
      override fun postMessage(message: String) {}
      override fun postMessage(message: ByteArray) {}
    }
    ActivityCallback(activity)
      .onPostMessage(WebView(activity), mensagem, Uri.parse("https://play.example"), true, resposta)
    val aberta = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, aberta.action)
    assertEquals(Uri.parse("https://forum.example/topico"), aberta.data)
    // abrirLinkExterno sends the link as an ACTION_VIEW intent in the browsable category, so only
    // apps that accept web links can handle it.
    assertTrue(aberta.hasCategory(Intent.CATEGORY_BROWSABLE))
  }

  @Test
  fun refusedLinksOpenNothing() {
    val activity = launch().get()
    activity.abrirLinkExterno(null)
    activity.abrirLinkExterno("https://forum.example/" + "a".repeat(2048))
    activity.abrirLinkExterno("intent://forum.example/topico")
    activity.abrirLinkExterno("https:///topico")
    assertNull(shadowOf(activity).nextStartedActivity)
    activity.abrirLinkExterno("http://forum.example/1")
    activity.abrirLinkExterno("http://forum.example/2")
    // Two accepted links with no time between them: only the first opens, because the second falls
    // inside the one-second window. The second read of the queue shows the second link was never
    // started.
    assertEquals("http://forum.example/1", shadowOf(activity).nextStartedActivity.dataString)
    assertNull(shadowOf(activity).nextStartedActivity)
    // sem navegador: nada abre, e a janela de um segundo recomeca mesmo assim
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    // checkActivities(true) makes startActivity throw when no activity resolves the intent.
    // abrirLinkExterno must absorb that failure for the test to reach its last assertion.
    shadowOf(app).checkActivities(true)
    activity.abrirLinkExterno("http://forum.example/3")
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun batteryExemptionFallsBackToTheListAndSkipsWhenExempt() {
    val activity = launch().get()
    activity.requestBatteryOptimizationExemption()
    val pedido = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pedido.action)
    assertEquals(Uri.parse("package:${app.packageName}"), pedido.data)
    val lista = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    shadowOf(app.packageManager).addResolveInfoForIntent(
      lista,
      ResolveInfo().apply {
        // Any ActivityInfo works here; it only has to make the list intent resolvable.
        activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Lista" }
      },
    )
    shadowOf(app).checkActivities(true)
    activity.requestBatteryOptimizationExemption()
    assertEquals(lista.action, shadowOf(activity).nextStartedActivity.action)
    condicoes(notificacoes = true, bateriaLivre = true)
    activity.requestBatteryOptimizationExemption()
    assertNull(shadowOf(activity).nextStartedActivity)
  }
}
