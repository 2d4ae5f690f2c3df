// Stand-in for androidx.webkit (not served by Maven Central): only the members Capacitor calls.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
  public abstract void postMessage(String message);
}
