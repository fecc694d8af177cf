package com.zalbemex;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The service on a bench profile whose control and audio ports are ptys playing the module, with two
 * channels.
 */
public final class Bench implements AutoCloseable {
    public final Pty module = new Pty(), pcm = new Pty();
    public final DeviceProfile profile = new DeviceProfile();
    /** The module's power switch: "1" on, "0" off. */
    public final File power = File.createTempFile("power", null);
    public RadioService svc;
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();

    public Bench() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Files.write(power.toPath(), "1".getBytes());
        profile.id = "bench";
        profile.supported = profile.verified = true;
        profile.controlPort = module.path;
        profile.pcmPort = pcm.path;
        profile.powerNode = power.getPath();
        ProfileRegistry.init(ctx);
        ProfileRegistry.useForTest(profile);
        ChannelStore store = new ChannelStore(ctx);
        for (int hz : new int[]{145_500_000, 446_006_250}) {
            ChannelStore.Channel c = new ChannelStore.Channel();
            c.name = "CH" + hz;
            c.rxFreq = c.txFreq = hz;
            store.insert(c);
        }
        store.close();
    }

    /** Creates the service as Android would, and brings the link up until the module has booted. */
    public RadioService up() throws Exception {
        svc = Robolectric.setupService(RadioService.class);
        svc.bringUp();
        boot();
        return svc;
    }

    /** The module prints its boot banner; waits until the service has the link up. */
    public void boot() throws Exception {
        module.write(new byte[]{'B', 'O', 'O', 'T', (byte) 0xBF, (byte) 0xAA, '\r', '\n'});
        for (int i = 0; i < 200 && !svc.isReady(); i++) Thread.sleep(50);
        if (!svc.isReady()) throw new AssertionError(svc.link());
    }

    /** Whether the module received a 0x68 frame of this command (and first body byte, unless -1) within five seconds. */
    public boolean moduleGot(int cmd, int firstBodyByte) throws Exception {
        for (int t = 0; t < 100; t++) {
            while (module.in.available() > 0) heard.write(module.in.read());
            byte[] b = heard.toByteArray();
            for (int i = 0; i + 8 < b.length; i++)
                if ((b[i] & 0xff) == 0x68 && (b[i + 1] & 0xff) == cmd && b[i + 2] == 1
                        && (firstBodyByte < 0 || (b[i + 8] & 0xff) == firstBodyByte)) {
                    heard.reset();
                    heard.write(b, i + 9, b.length - i - 9);
                    return true;
                }
            Thread.sleep(50);
        }
        return false;
    }

    @Override public void close() {
        if (svc != null) svc.onDestroy();
        module.close();
        pcm.close();
        ProfileRegistry.useForTest(null);
    }
}
