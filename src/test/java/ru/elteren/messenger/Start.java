package ru.elteren.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Example run of the app as a user starts it: mvn -q test -Dtest=Start
 * [-Drelay=host:port of a running relay stand-in] [-Dwss=false] [-Dnick=…] [-Droom=…].
 * Without -Drelay it starts the relay stand-in of stubs/ in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean wss = Boolean.parseBoolean(System.getProperty("wss", "true"));
        String relay = System.getProperty("relay", "");
        RelayStandIn standIn = null;
        if (relay.isEmpty()) {
            standIn = new RelayStandIn(0, 0);
            relay = wss ? "localhost:" + standIn.tlsPort : "127.0.0.1:" + standIn.plainPort;
        }
        RelayStandIn.trust();
        int colon = relay.lastIndexOf(':');
        BeaconService.prefs(app).edit()
                .putString("relay", relay.substring(0, colon))
                .putInt("port", Integer.parseInt(relay.substring(colon + 1)))
                .putBoolean("wss", wss)
                .putString("nick", System.getProperty("nick", "Гость"))
                .putString("room", System.getProperty("room", "lobby")).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records the service starts the app asked for; run them as Android would.
        ServiceController<BeaconService> service = null;
        int n = 0;
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(BeaconService.class, start).create();
            service.withIntent(start).startCommand(0, ++n);
        }
        for (int i = 0; i < 200 && !BeaconService.health(app).startsWith("на связи"); i++) Thread.sleep(100);
        System.out.println("health: " + BeaconService.health(app));
        System.out.println(new String(Files.readAllBytes(new File(app.getFilesDir(), "diag.log").toPath()), "UTF-8"));
        if (service != null) service.destroy();
        if (standIn != null) standIn.close();
    }
}
