// Stand-in for AgentWeb, which no reachable registry serves: the calls MainActivity makes, on a real WebView.
package com.just.agentweb

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

open class WebChromeClient : android.webkit.WebChromeClient()

class DefaultWebClient : WebViewClient() {
    enum class OpenOtherPageWays { DISALLOW }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
        request.url.scheme !in setOf("http", "https")
}

class AgentWeb private constructor(activity: Activity) {
    class WebCreator(val webView: WebView)

    val webCreator = WebCreator(WebView(activity).apply { settings.javaScriptEnabled = true })

    fun setAgentWebParent(parent: ViewGroup?, params: ViewGroup.LayoutParams) =
        apply { parent?.addView(webCreator.webView, params) }

    /**
     * Returns itself without adding any progress bar, whereas AgentWeb's default indicator shows a
     * loading bar.
     */
    fun useDefaultIndicator() = this

    fun setOpenOtherPageWays(ways: DefaultWebClient.OpenOtherPageWays) =
        apply { webCreator.webView.webViewClient = DefaultWebClient() }

    fun setWebChromeClient(client: WebChromeClient) = apply { webCreator.webView.webChromeClient = client }

    fun createAgentWeb() = this

    fun ready() = this

    fun go(url: String) = apply { webCreator.webView.loadUrl(url) }

    companion object {
        fun with(activity: Activity) = AgentWeb(activity)
    }
}
