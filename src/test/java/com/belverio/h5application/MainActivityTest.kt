/*
 * Robolectric tests start MainActivity against an in-process HTTP server that records every
 * request URI and answers with canned JSON chosen by the first path segment. Each test sets the
 * base URL before launch, drives the activity, then polls with until so background work can reach
 * the main looper. The tests cover the web view portal, exiting on a second back press, file
 * chooser results, base URL probing, version comparison and a forced download that ends in an
 * installer intent.
 */
package com.belverio.h5application

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import android.widget.LinearLayout
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Thread-safe because the server's handler threads append to it while the test thread reads
     * and clears it.
     */
    private val requests = CopyOnWriteArrayList<String>()
    private val replies = mutableMapOf<String, String>()
    /**
     * Port 0 lets the OS pick a free port, which url reads back below.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += "${exchange.requestURI}"
            // For "/new/admin/..." the split gives ["", "new", "admin", ...], so index 1 ("new")
            // selects the reply; unknown segments get "{}".
            val body = (replies[exchange.requestURI.path.split("/")[1]] ?: "{}").toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"

    /**
     * Drains the main looper and checks up to 500 times, 10 ms apart (about 5 s); return leaves
     * until as soon as the condition holds, otherwise the test fails.
     */
    private fun until(condition: () -> Boolean) = repeat(500) {
        idleMainLooper()
        if (condition()) return
        Thread.sleep(10)
    }.also { fail() }

    /**
     * The base URL is set before the activity is built so its launch-time requests reach the
     * chosen reply; "none" yields "{}".
     */
    private fun start(president: String = "$url/none/"): MainActivity {
        ApiConfig.BASE_URL_PRESIDENT = president
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * JSON shaped like Response of AppUpdateInfo, with the download pointing at this server's
     * app.apk reply.
     */
    private fun reply(version: String, success: Int = 0, force: Boolean = false) =
        """{"success":$success,"result":{"version":"$version","downloadUrl":"$url/app.apk","updateContent":"v$version","isForceUpdate":$force}}"""

    @Test
    fun launchShowsPortalInWebViewRoot() {
        val webView = start().findViewById<LinearLayout>(R.id.llWebViewRoot)!!.getChildAt(0) as WebView
        assertEquals(ApiConfig.BASE_URL, shadowOf(webView).lastLoadedUrl)
        assertFalse(webView.settings.mediaPlaybackRequiresUserGesture)
    }

    @Test
    fun secondBackWithinTwoSecondsLeaves() {
        val activity = start()
        activity.onBackPressed()
        assertEquals("再次点击，退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileInputGetsPickedFileOrEmptyOnCancel() {
        val activity = start()
        val webView = activity.mAgentWeb.webCreator.webView
        val picked = Uri.parse("content://files/1")
        val results = mutableListOf<Array<Uri>?>()
        var legacy: Uri? = picked
        // legacy starts non-null so the assertion proves the cancel really delivered null.
        shadowOf(webView).webChromeClient.openFileChooser({ legacy = it }, "", "")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Both rounds send the same data intent; only the OK round may pass it through, and the
        // canceled round must yield an empty array.
        for (resultCode in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            shadowOf(webView).webChromeClient.onShowFileChooser(webView, { results += it }, NoParams())
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, Intent().setData(picked))
        }
        assertArrayEquals(arrayOf(picked), results[0])
        assertEquals(0, results[1]!!.size)
        assertNull(legacy)
    }

    @Test
    fun probingAdoptsFirstAnsweringEntry() {
        // Port 1 refuses connections, so only the second pipe-separated entry can answer.
        start().pingPresidentUrl("http://127.0.0.1:1/|$url/new/")
        until { "/new/admin/versionUpgrade/getUsingVersion?version=1.0.4&webSideType=1006&type=2" in requests }
        assertEquals("$url/new/", ApiConfig.BASE_URL_PRESIDENT)
    }

    @Test
    fun updateCheckOffersOnlyNewerVersions() {
        // Neither "same" (equal once the trailing zero is ignored) nor "fail" (non-zero success)
        // may produce a dialog.
        replies["same"] = reply("1.0.4.0")
        replies["fail"] = reply("9.0", success = 1)
        replies["new"] = reply("1.0.10")
        val activity = start("$url/same/")
        // Each round first waits for the previous check's request, so switching the base URL
        // cannot redirect a request that is still pending.
        for (next in listOf("fail", "new")) {
            until { requests.isNotEmpty() }
            requests.clear()
            ApiConfig.BASE_URL_PRESIDENT = "$url/$next/"
            activity.checkUpdate()
        }
        until { getLatestAlertDialog() != null }
        assertEquals("v1.0.10", shadowOf(getLatestAlertDialog()).message)
        assertTrue(shadowOf(getLatestAlertDialog()).isCancelable)
        // Exactly one shown dialog proves the earlier two checks stayed silent.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun forcedUpdateDownloadsAndOpensInstaller() {
        replies["app.apk"] = "apk bytes"
        replies["new"] = reply("2.0", force = true)
        val activity = start("$url/new/")
        until { getLatestAlertDialog() != null }
        // A forced update must not be dismissable.
        assertFalse(shadowOf(getLatestAlertDialog()).isCancelable)
        getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Reading through the content resolver proves the FileProvider URI points at the bytes
        // served for app.apk.
        assertEquals("apk bytes", activity.contentResolver.openInputStream(intent.data!!)!!.reader().readText())
    }
}

/**
 * Minimal chooser parameters so onShowFileChooser can be called without a real WebView request.
 */
private class NoParams : FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = null
    override fun isCaptureEnabled() = false
    override fun getTitle() = null
    override fun getFilenameHint() = null
    override fun createIntent() = null
}
