/*
 * Hosts the Capacitor bridge, registering the GuestAlerts plugin before super.onCreate builds the
 * bridge.
 */
package mk.laris.ewaiter;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override public void onCreate(Bundle savedInstanceState) {
    registerPlugin(GuestAlertsPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
