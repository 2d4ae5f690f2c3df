// Stand-in for androidx.webkit (not served by Maven Central): only the members Capacitor calls.
// Robolectric's WebView supports none of these features, so every check answers false and
// Capacitor joins the page through addJavascriptInterface("androidBridge").
package androidx.webkit;

public class WebViewFeature {
  public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";
  public static final String DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT";

  public static boolean isFeatureSupported(String feature) {
    return false;
  }
}
