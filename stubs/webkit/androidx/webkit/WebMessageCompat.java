// Stand-in for androidx.webkit (not served by Maven Central): only the members Capacitor calls.
package androidx.webkit;

/**
 * Abstract here with only getData, whereas androidx.webkit's WebMessageCompat is a concrete class
 * built from its data.
 */
public abstract class WebMessageCompat {
  public abstract String getData();
}
