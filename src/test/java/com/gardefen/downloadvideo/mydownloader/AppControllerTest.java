package com.gardefen.downloadvideo.mydownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

    @Test
    public void connectedWifiOnlyOnAConnectedWifiNetwork() {
        ConnectivityManager cm = (ConnectivityManager) AppController.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
        NetworkInfo.State[] states = {NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED};
        boolean[] wifi = {true, false, false};
        for (int i = 0; i < types.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.valueOf(states[i].name()), types[i], 0, true, states[i]));
            assertEquals(wifi[i], AppController.isConnectedWifi());
        }
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(false, AppController.isConnectedWifi());
    }
}
