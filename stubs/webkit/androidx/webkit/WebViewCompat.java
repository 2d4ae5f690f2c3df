// Stand-in for androidx.webkit (not served by Maven Central): only the members Capacitor calls.
// No feature is supported here (see WebViewFeature), so both calls refuse as androidx.webkit does.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;
import java.util.Set;

public class WebViewCompat {
  public interface WebMessageListener {
    void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
        JavaScriptReplyProxy replyProxy);
  }

  public static void addWebMessageListener(WebView webView, String jsObjectName,
      Set<String> allowedOriginRules, WebMessageListener listener) {
    // Throws without checking anything; androidx.webkit throws only when the installed WebView
    // lacks the feature.
    throw new UnsupportedOperationException(WebViewFeature.WEB_MESSAGE_LISTENER);
  }

  public static void addDocumentStartJavaScript(WebView webView, String script,
      Set<String> allowedOriginRules) {
    throw new UnsupportedOperationException(WebViewFeature.DOCUMENT_START_SCRIPT);
  }
}
