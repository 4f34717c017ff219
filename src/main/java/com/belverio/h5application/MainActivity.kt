/*
 * Shows a full-screen web page and, at startup, probes several candidate servers in parallel. The
 * first server that answers becomes the base for an update check. When the page asks for a file, a
 * system chooser opens, and onActivityResult passes the pick back to whichever chooser callback
 * was stored. The update check compares the local version with the server's and opens a forced or
 * optional download dialog when the server's version is newer. Back must be pressed twice within
 * two seconds to leave.
 */
package com.belverio.h5application

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belverio.h5application.bean.Response
import com.belverio.h5application.utils.Utils
import com.belverio.h5application.utils.update.AppUpdateInfo
import com.belverio.h5application.utils.update.NewUpdateManager
import com.belverio.h5application.utils.update.VersionBean
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.WebChromeClient
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import rxhttp.toClass
import rxhttp.toStr
import rxhttp.tryAwait
import rxhttp.wrapper.param.RxHttp

class MainActivity : AppCompatActivity() {
    lateinit var mAgentWeb: AgentWeb
    var lastClickMillis = 0L

    /**
     * This is the callback for the older single-URI chooser path. It is set by openFileChooser and
     * cleared in onActivityResult.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * This is the callback for onShowFileChooser. It takes an array, and an empty array signals
     * that the user cancelled.
     */
    private var mValueCallback: ValueCallback<Array<Uri?>?>? = null
    private val chromeClient = object : WebChromeClient() {
        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
        }
        override fun onProgressChanged(view: WebView, progress: Int) {
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri?>?>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // The callback is stored so onActivityResult can hand the picked file back to the
            // page.
            mValueCallback = filePathCallback
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
            startActivityForResult(
                Intent.createChooser(intent, "选择文件"),
                FILE_CHOOSER
            )
            // Returning true tells the WebView that the chooser is handled here and that the
            // callback will be answered later.
            return true
        }

        override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String?, capture: String?) {
            mUploadMessage = uploadMsg
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
            startActivityForResult(
                Intent.createChooser(intent, "选择文件"),
                FILE_CHOOSER
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val root = findViewById<LinearLayout>(R.id.llWebViewRoot)

        mAgentWeb = AgentWeb.with(this)
            .setAgentWebParent(
                root, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
                )
            )
            .useDefaultIndicator()
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
            .setWebChromeClient(chromeClient)
            .createAgentWeb()
            .ready()
            .go(ApiConfig.BASE_URL)
        // This lets page audio and video start without a tap.
        mAgentWeb.webCreator.webView.settings.mediaPlaybackRequiresUserGesture = false
        checkPresidentAndUpdate()
    }

    override fun onBackPressed() {
        // 如果两秒钟按1次， 就进行返回操作
        if (System.currentTimeMillis() - lastClickMillis > 2000) {
            // Because lastClickMillis starts at 0, the first press always lands here. For example,
            // presses at 0 ms and 1500 ms exit, while presses 2500 ms apart only warn again.
            Toast.makeText(this, "再次点击，退出应用", Toast.LENGTH_SHORT).show()
            lastClickMillis = System.currentTimeMillis()
        } else
            super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_CHOOSER) {
            if (resultCode == RESULT_OK) {
                // The older callback is checked first. If the pick carries no URI, that callback
                // is cleared without being answered.
                if (mUploadMessage != null) {
                    val result = data?.data
                    if (result != null) {
                        mUploadMessage?.onReceiveValue(result)
                    }
                    mUploadMessage = null
                } else if (mValueCallback != null) {
                    // If there is no URI, the newer callback is also cleared without being
                    // answered.
                    data?.data?.let { mValueCallback?.onReceiveValue(arrayOf(it)) }
                    mValueCallback = null
                }
            } else {
                // On cancel, each pending callback is answered with null or an empty array so the
                // page's chooser is released.
                mUploadMessage?.onReceiveValue(null)
                mUploadMessage = null
                mValueCallback?.onReceiveValue(arrayOf())
                mValueCallback = null
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // 总节点数
    var maxSizePresident = 0
    // 保存协程集合
    private val presidentJobs: MutableList<Job> = mutableListOf()
    // 记录失败个数
    val presidentPingFailCount = AtomicInteger(0)
    // 记录是否成功
    val hasFirstPresidentUrl = AtomicBoolean(false)

    // 探测 总代入口
    fun pingPresidentUrl(urls: String) {
        Log.e("", "pingPresidentUrl: $urls")
        // With an empty list, no probing happens, and the update check uses the current
        // BASE_URL_PRESIDENT.
        if (urls.isEmpty()) {
            checkUpdate()
            return
        }
        val list = urls.split("|")
        maxSizePresident = list.size
        // A single entry is not probed either, because there is nothing to choose between.
        if (maxSizePresident < 2) {
            checkUpdate()
            return
        }
        list.forEach {
            // Each entry gets its own lifecycle-bound coroutine, so unfinished probes stop when
            // the activity is destroyed.
            val job = lifecycleScope.launch {
                // 第一个响应的入口被采用，全部失败时使用默认入口
                val reply = RxHttp.get(it).toStr().tryAwait()
                if (reply != null) {
                    // compareAndSet lets only the first successful probe set the base and trigger
                    // the check. Any later successes do nothing.
                    if (hasFirstPresidentUrl.compareAndSet(false, true)) {
                        ApiConfig.BASE_URL_PRESIDENT = it
                        checkUpdate()
                        // This cancels the probes still running so their results are ignored.
                        presidentJobs.forEach { other -> other.cancel() }
                    }
                } else if (presidentPingFailCount.incrementAndGet() >= maxSizePresident) {
                    checkUpdate()
                }
            }
            presidentJobs.add(job)
        }
    }

    /**
     * Called from onCreate. The update check runs from whichever probe outcome settles first.
     */
    fun checkPresidentAndUpdate() {
        pingPresidentUrl(ApiConfig.BASE_URL_PRESIDENT_LIST)
    }

    /**
     * This sends the app version, site type and type 2 as query parameters. A network or parse
     * failure makes tryAwait return null, and then nothing is shown.
     */
    fun checkUpdate() {
        lifecycleScope.launch {
            val param: MutableMap<String, Any> = LinkedHashMap()
            param["version"] = Constants.APP_VERSION
            param["webSideType"] = Constants.COMPANY_TYPE
            param["type"] = "2"
            RxHttp.get(ApiConfig.BASE_URL_PRESIDENT + ApiConfig.getInstance().GET_CHECK_UPDATE)
                .addAll(param)
                .addAllHeader(mapOf())
                .toClass<Response<AppUpdateInfo>>()
                .tryAwait()
                ?.let {
                    // The dialog is reached only when success equals 0, a result is present, and
                    // compareVersion ranks the local version below the server's.
                    if (it.success == 0) it.result?.let { appUpdateInfo ->
                        if (Utils.compareVersion(Constants.APP_VERSION, appUpdateInfo.version) < 0) {
                            showUpdateDialog(appUpdateInfo)
                        }
                    }
                }
        }
    }

    private fun showUpdateDialog(appUpdateInfo: AppUpdateInfo) {
        val versionBean = VersionBean().apply {
            version = appUpdateInfo.version
            url = appUpdateInfo.downloadUrl
            title = "下载提示"
            message = appUpdateInfo.updateContent
        }
        // A forced update passes type 3 to NewUpdateManager, and an optional update passes type 2.
        val updateType = if (appUpdateInfo.isForceUpdate) 3 else 2
        NewUpdateManager(this, versionBean, updateType).showDownloadDialog()
    }

    companion object {
        /**
         * This request code lets onActivityResult tell chooser results apart from other results.
         */
        const val FILE_CHOOSER = 0
    }
}
