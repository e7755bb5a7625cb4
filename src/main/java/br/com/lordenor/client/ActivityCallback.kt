/*
 * Holds MainActivity for two callers: the page's `midgardLinkExterno` listener, whose messages go
 * to abrirLinkExterno (which checks them itself), and the permission request's result callback.
 */
package br.com.lordenor.client

import android.net.Uri
import android.webkit.WebView
import androidx.activity.result.ActivityResultCallback
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat

class ActivityCallback(private val activity: MainActivity) :
  ActivityResultCallback<Map<String, Boolean>>,
  WebViewCompat.WebMessageListener {
  // onResume confere de novo todas as condicoes quando o dialogo de permissao fecha
  override fun onActivityResult(result: Map<String, Boolean>) {}

  override fun onPostMessage(
    view: WebView,
    message: WebMessageCompat,
    sourceOrigin: Uri,
    isMainFrame: Boolean,
    replyProxy: JavaScriptReplyProxy,
  ) {
    activity.abrirLinkExterno(message.data)
  }
}
