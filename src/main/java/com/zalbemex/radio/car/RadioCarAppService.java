/*
 * Android Auto service that chooses which car hosts may bind to the app. For each session it opens
 * the radio control screen, first noting the opening in RadioService's car history when the
 * service is running.
 */
package com.zalbemex.radio.car;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import androidx.car.app.CarAppService;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Msg;

/**
 * Android Auto entry point; opens the radio control screen.
 */
public class RadioCarAppService extends CarAppService {

    @Override
    public HostValidator createHostValidator() {
        // Debug builds accept any host; release builds accept the car hosts known to the library.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        }
        return new HostValidator.Builder(getApplicationContext())
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build();
    }

    @Override
    public Session onCreateSession() {
        return new Session() {
            @Override
            public Screen onCreateScreen(Intent intent) {
                RadioService s = RadioService.running;
                // The history note needs the running service. The screen is created either way and
                // draws its own radio-off pane.
                if (s != null) s.carEvent(Msg.of(R.string.intercom_car_history_opened_controls));
                return new RadioControlScreen(getCarContext());
            }
        };
    }
}
