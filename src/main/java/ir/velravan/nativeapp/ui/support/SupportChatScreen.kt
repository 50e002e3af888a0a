/*
 * Shows the support chat page in an embedded WebView under a top bar, with loading indicators
 * drawn over it. The WebView's client callbacks write the remembered isLoading and progress state,
 * and Compose redraws the indicators from them. Back presses, from the system or the top bar,
 * first walk the WebView's history and only call controller.back() when it cannot go back. The
 * view is stored in webViewHolder and destroyed on disposal.
 */
package ir.velravan.nativeapp.ui.support

import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import ir.velravan.nativeapp.AppController
import ir.velravan.nativeapp.ui.components.ScreenTopBar
import ir.velravan.nativeapp.ui.theme.Primary
import ir.velravan.nativeapp.ui.theme.Secondary

/**
 * Page requested once when the WebView is created; later navigation stays inside the WebView.
 */
private const val SUPPORT_CHAT_URL = "https://app.example/api-user/chat.php"

@Composable
fun SupportChatScreen(controller: AppController) {
    // WebView reference for back-navigation and lifecycle disposal.
    var webViewHolder by remember { mutableStateOf<WebView?>(null) }
    // Starts true so the indicators show before the first onPageStarted callback arrives.
    var isLoading by remember { mutableStateOf(true) }
    // Load percentage from 0 to 100, set by onProgressChanged and reset to 0 by onPageStarted.
    var progress by remember { mutableIntStateOf(0) }

    // Forward system back press to WebView history when possible.
    BackHandler {
        val webView = webViewHolder
        // Holder is null before the factory runs, so back then leaves the screen directly.
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else {
            controller.back()
        }
    }

    // Stop and destroy the WebView when this composable leaves the composition.
    DisposableEffect(Unit) {
        onDispose {
            // If the factory never ran, the holder is null and both calls are skipped; loading
            // stops before destruction.
            webViewHolder?.stopLoading()
            webViewHolder?.destroy()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Primary),
    ) {
        // Top-bar back follows the same history-first rule as BackHandler, so both exits behave
        // alike.
        ScreenTopBar(title = "پشتیبانی", onBack = {
            val webView = webViewHolder
            if (webView != null && webView.canGoBack()) {
                webView.goBack()
            } else {
                controller.back()
            }
        }, titleSize = 16)
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        // Stored so BackHandler, the top bar and onDispose can reach this view;
                        // the factory runs once per composition.
                        webViewHolder = this
                        setBackgroundColor(android.graphics.Color.WHITE)

                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            databaseEnabled = true
                            loadsImagesAutomatically = true
                            cacheMode = WebSettings.LOAD_DEFAULT
                            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                            // Appends a marker to the default agent string instead of replacing
                            // it.
                            userAgentString = userAgentString + " VelraVanNative/1.0"
                        }

                        webViewClient = object : WebViewClient() {
                            override fun onPageStarted(
                                view: WebView,
                                url: String,
                                favicon: Bitmap?,
                            ) {
                                // Each new navigation, including in-page links, resets progress
                                // and so brings back the centered spinner.
                                isLoading = true
                                progress = 0
                            }

                            override fun onPageFinished(view: WebView, url: String) {
                                isLoading = false
                                progress = 100
                            }

                            override fun onReceivedError(
                                view: WebView,
                                request: WebResourceRequest?,
                                error: WebResourceError?,
                            ) {
                                // Subresource errors and a null request are ignored; only a failed
                                // main page hides the indicators and shows a toast.
                                if (request?.isForMainFrame == true) {
                                    isLoading = false
                                    controller.showToast("خطا در بارگذاری صفحه پشتیبانی")
                                }
                            }
                        }

                        webChromeClient = object : WebChromeClient() {
                            override fun onProgressChanged(view: WebView, newProgress: Int) {
                                progress = newProgress
                                // Either this or onPageFinished can end loading, whichever fires
                                // first.
                                if (newProgress >= 100) isLoading = false
                            }
                        }

                        // Called inside the factory, so the page is requested once and
                        // recompositions do not reload it.
                        loadUrl(SUPPORT_CHAT_URL)
                    }
                },
            )

            // Progress is not passed to this bar, so it animates indeterminately while loading
            // instead of showing the percentage.
            if (isLoading) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .align(Alignment.TopCenter),
                    color = Secondary,
                    trackColor = Color.White.copy(alpha = 0.08f),
                )
            }

            // Spinner only in the early phase: at progress 10 it shows; from 15 upward only the
            // top bar remains.
            if (isLoading && progress < 15) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = Secondary,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}
