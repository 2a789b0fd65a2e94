package com.zenlemex.tcw;

import android.os.Bundle;
import com.getcapacitor.BridgeActivity;

/** The app's Capacitor activity: its web page hands the session to the widget through WidgetBridgePlugin. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is built in super.onCreate.
        registerPlugin(WidgetBridgePlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        RoleWidgetUpdates.onAppForeground(this);
    }
}
