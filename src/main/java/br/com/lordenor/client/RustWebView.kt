/*
 * The web view that shows the game. Rust knows it by its view id, generated when it is built.
 * initScripts run at page start for pages that Rust did not serve, and requestOptions go with
 * each request to Rust.handleRequest.
 */
package br.com.lordenor.client

import android.content.Context
import android.view.View
import android.webkit.WebView

class RustWebView(context: Context) : WebView(context) {
  var initScripts: List<String> = emptyList()
  var requestOptions: Map<String, String> = emptyMap()

  init {
    id = View.generateViewId()
  }
}
