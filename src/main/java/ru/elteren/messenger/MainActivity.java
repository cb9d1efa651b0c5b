/*
 * Shows the service's health line. Each time the activity is created, it schedules KeepAliveJob
 * and starts BeaconService with the "keep" action.
 */
package ru.elteren.messenger;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Старт приложения: назначает проверку, запускает службу и показывает её состояние. */
public class MainActivity extends Activity {
    /**
     * This is true while the activity is in the foreground; AppTest shows UpdateReceiver opening
     * the install confirmation only when it is set.
     */
    static volatile boolean visible;
    private TextView status;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        DiagLog.init(this);
        status = new TextView(this);
        status.setPadding(32, 32, 32, 32);
        setContentView(status);
        KeepAliveJob.schedule(this);
        BeaconService.send(this, "keep");
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Пользователь вернулся: забираем связь и проверяем её поскорее.
        RelayClient c = BeaconService.client;
        if (c != null) {
            c.resumeIfTaken();
            c.setFast(true);
        }
        // Health is read once per resume, so the line is not refreshed while the screen stays
        // open.
        status.setText(BeaconService.health(this));
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }
}
