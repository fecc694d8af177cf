/*
 * The start: stands in for the phone that launches the app, with Robolectric as its Android. The
 * phone reports itself as a Ulefone Armor 3WT, whose radio sits behind the extmodule daemon
 * (ExtModuleDaemon here), and its microphone is Microphone. The process starts as Android starts
 * it, RadioService is there for binding, and the launcher's intent opens the main screen. The main
 * looper turns until the app exits, the run is stopped (Ctrl-C) or -Dphone.minutes pass (default
 * 60), and target/screen.png shows the window every few seconds. -Dweb.pin=PIN turns the web remote
 * on with that PIN before launch, as the Device tab's switch does; -Dweb.tx=true also allows
 * transmitting from it, as the switch below that one does. Its name matches none of surefire's
 * test patterns, so `mvn -B test` leaves it out; README tells how to run it.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zalbemex.RadioService;
import com.zalbemex.radio.web.WebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class Phone {
    @Test public void run() throws Exception {
        ShadowBuild.setManufacturer("Ulefone");
        ShadowBuild.setModel("Armor 3WT");
        ShadowAudioRecord.setSourceProvider(Microphone::new);
        Application app = RuntimeEnvironment.getApplication();
        String pin = System.getProperty("web.pin");
        if (pin != null) {
            String own = WebServer.ownPin(pin);
            if (own == null) throw new IllegalArgumentException("web.pin: 4 to 12 letters or digits");
            android.content.SharedPreferences.Editor web = app.getSharedPreferences("web", 0).edit();
            web.putBoolean("enabled", true).putString("pin", own);
            if (Boolean.getBoolean("web.tx")) web.putBoolean("tx", true);
            web.commit();
        }
        long end = System.currentTimeMillis() + Long.getLong("phone.minutes", 60) * 60_000;
        try (ExtModuleDaemon daemon = new ExtModuleDaemon()) {
            // Robolectric hands a binder only for a service registered with it.
            Intent si = new Intent(app, RadioService.class);
            ServiceController<RadioService> service = Robolectric.buildService(RadioService.class, si).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, RadioService.class), service.get().onBind(si));
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity main = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            if (shadowOf(app).getNextStartedService() != null) service.startCommand(0, 1);
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            File screen = new File("target/screen.png"), next = new File("target/screen.png.new");
            long shot = 0, last = System.nanoTime();
            while (!main.isFinishing() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                long now = System.nanoTime();
                looper.idleFor(Duration.ofNanos(now - last));
                last = now;
                if (System.currentTimeMillis() < shot) continue;
                shot = System.currentTimeMillis() + 3000;
                View v = main.getWindow().getDecorView();
                Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                v.draw(new Canvas(b));
                try (FileOutputStream out = new FileOutputStream(next)) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                Files.move(next.toPath(), screen.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
