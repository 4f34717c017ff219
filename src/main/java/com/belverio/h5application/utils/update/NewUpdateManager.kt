/*
 * Offers an app update in a dialog and, once the user confirms, downloads the package from the
 * bean's url into app-private storage on a background thread. When the download ends, it opens the
 * system installer through a FileProvider URI with read permission granted. Update type 3 makes
 * the dialog non-cancelable and drops the postpone button. A failed download reopens the same
 * dialog so the user can retry.
 */
package com.belverio.h5application.utils.update

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import androidx.core.content.FileProvider
import com.belverio.h5application.Constants
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

class NewUpdateManager(private val activity: Activity, private val versionBean: VersionBean, private val updateType: Int) {
    fun showDownloadDialog() {
        val builder = AlertDialog.Builder(activity)
            .setTitle(versionBean.title)
            .setMessage(versionBean.message)
            .setCancelable(updateType != 3)
            .setPositiveButton("立即更新") { _, _ -> download() }
        if (updateType != 3) builder.setNegativeButton("以后再说", null)
        builder.show()
    }

    private fun download() {
        val progress = ProgressDialog.show(activity, versionBean.title, "正在下载")
        val file = File(activity.filesDir, "update.apk")
        thread {
            // runCatching keeps network or file errors from killing the worker thread. Each run
            // overwrites the same update.apk.
            val done = runCatching { URL(versionBean.url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } } }
            // Dismissing the dialog and starting activities must happen on the UI thread, not on
            // the download thread.
            activity.runOnUiThread {
                progress.dismiss()
                if (done.isFailure) showDownloadDialog() else activity.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(FileProvider.getUriForFile(activity, Constants.APP_FILE_PROVIDER, file), "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            }
        }
    }
}
