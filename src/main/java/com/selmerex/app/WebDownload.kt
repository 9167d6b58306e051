/*
 * Filters a WebView download request, decides where its file goes, and hands it to the system
 * DownloadManager. start first runs isOwnUrl, then guesses a file name and passes it to plan. plan
 * picks the directory and toast text from the MIME type, file name and SDK level. start then
 * builds the request with that plan, enqueues it and shows the plan's toast.
 */
package com.selmerex.app

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import java.net.URI
import java.util.Locale

/**
 * Download handler for the WebView's DownloadListener.
 *
 *  1. Scope lock: host check against WEB_URL; foreign hosts are ignored.
 *  2. DownloadManager owns the transfer. API 29+: public Pictures/Download directory;
 *     below API 29: app-specific external files directory.
 *  3. Cookie injection from CookieManager so session-gated downloads are authenticated.
 *
 * isOwnUrl/plan are pure; start() touches Android services.
 */
object WebDownload {
    private const val TAG = "WebDownload"
    const val SUBDIR = "Quans"
    const val PICTURES = "Pictures"
    const val DOWNLOADS = "Download"

    /** Destination plan. */
    data class Plan(val dirType: String, val publicDir: Boolean, val toast: String)

    /** True only when url is http/https on the same host as webUrl (or its www. variant). */
    fun isOwnUrl(url: String?, webUrl: String): Boolean {
        if (url == null) return false
        return try {
            val uri = URI(url)
            val host = URI(webUrl).host ?: return false
            uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") &&
                (uri.host == host || uri.host == "www.$host")
        } catch (_: Exception) { false }
    }

    /** Route to Pictures vs Downloads. publicDir=true only on API 29+. */
    fun plan(mimetype: String?, fileName: String, sdkInt: Int): Plan {
        // A null or non-image MIME type can still count as an image by extension, so a null type
        // with "A.JPG" routes to Pictures.
        val isImg = mimetype?.lowercase(Locale.ROOT)?.startsWith("image/") == true ||
            fileName.lowercase(Locale.ROOT).let { it.endsWith(".png") || it.endsWith(".jpg") || it.endsWith(".jpeg") }
        val dir = if (isImg) PICTURES else DOWNLOADS
        // Below API 29 the file goes to the app's own files directory, so one generic toast is
        // used.
        return if (sdkInt < Build.VERSION_CODES.Q) {
            Plan(dir, false, "파일을 저장하고 있어요")
        } else {
            Plan(dir, true, if (isImg) "갤러리에 저장하고 있어요" else "다운로드 폴더에 저장하고 있어요")
        }
    }

    /** System-Downloads entry for WebView DownloadListener. */
    fun start(
        ctx: Context,
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
    ) {
        // A null or foreign URL returns here with only a warning, before any service is touched.
        if (!isOwnUrl(url, BuildConfigCompat.WEB_URL)) {
            Log.w(TAG, "ignored foreign download")
            return
        }
        try {
            // The name comes from Content-Disposition, the URL path or the MIME type, in whatever
            // way guessFileName settles it.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            val pick = plan(mimetype, fileName, Build.VERSION.SDK_INT)
            val req = DownloadManager.Request(Uri.parse(url))
            // carry session cookie so auth-gated downloads work
            CookieManager.getInstance().getCookie(url)?.let { req.addRequestHeader("Cookie", it) }
            if (!userAgent.isNullOrBlank()) req.addRequestHeader("User-Agent", userAgent)
            if (!mimetype.isNullOrBlank()) req.setMimeType(mimetype)
            req.setTitle(fileName)
            req.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            if (pick.publicDir) {
                // Both branches nest the file under SUBDIR, for example Pictures/Quans/a.png.
                req.setDestinationInExternalPublicDir(pick.dirType, "$SUBDIR/$fileName")
            } else {
                req.setDestinationInExternalFilesDir(ctx, pick.dirType, "$SUBDIR/$fileName")
            }
            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(req)
            Toast.makeText(ctx, pick.toast, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "download failed: ${e.message}")
            Toast.makeText(ctx, "파일을 저장하지 못했어요. 잠시 후 다시 시도해 주세요", Toast.LENGTH_LONG).show()
        }
    }
}
