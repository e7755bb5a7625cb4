/*
 * Base of MainActivity. onCreate creates the RustWebView that shows the game, joins it to a
 * RustWebViewClient, hands it to setupWebMessageListener, shows it as the content view and loads
 * the game from its production origin, with JavaScript on for the page's bridge.
 */
package br.com.lordenor.client

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class TauriActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val webView = RustWebView(this)
    webView.settings.javaScriptEnabled = true
    webView.webViewClient = RustWebViewClient(webView, this)
    setupWebMessageListener(webView)
    setContentView(webView)
    // a origem de producao e a mesma que a ponte de links externos aceita
    webView.loadUrl(MainActivity.ALLOWED_ORIGINS.first())
  }

  open fun setupWebMessageListener(webView: RustWebView) {}
}
