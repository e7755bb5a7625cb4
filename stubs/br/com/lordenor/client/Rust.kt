/*
 * Stand-in for the app's Rust side. On a device a native library reached through JNI answers these
 * calls; it cannot load here. What it serves, which web views use the asset loader and under which
 * domain, and which navigations it takes are plain state that a run sets; by default it serves
 * nothing, takes no navigation and leaves the asset loader off. Page events go to the log.
 */
package br.com.lordenor.client

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader

object Rust {
  val assetLoaderIds = mutableSetOf<Int>()
  val assetLoaderDomains = mutableMapOf<Int, String>()
  val responses = mutableMapOf<String, WebResourceResponse>()
  val overriddenUrls = mutableSetOf<String>()

  fun withAssetLoader(id: Int) = id in assetLoaderIds

  fun assetLoaderDomain(id: Int) = assetLoaderDomains[id] ?: WebViewAssetLoader.DEFAULT_DOMAIN

  fun handleRequest(
    id: Int,
    request: WebResourceRequest,
    options: Map<String, String>,
  ): WebResourceResponse? = responses[request.url.toString()]

  fun shouldOverride(id: Int, url: String) = url in overriddenUrls

  fun onPageLoading(id: Int, url: String) {
    Log.i("Rust", "onPageLoading $id $url")
  }

  fun onPageLoaded(id: Int, url: String) {
    Log.i("Rust", "onPageLoaded $id $url")
  }
}
