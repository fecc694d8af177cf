package com.talvora.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalbemex.Pty;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.junit.Test;

/** The serial library stand-in, as VendorSerial's wrappers drive it. */
public class SerialPortTest {

    @Test public void opensAtTheBaudAndPassesBytesBothWays() throws Exception {
        System.loadLibrary("serialport");
        try (Pty pty = new Pty()) {
            SerialPort port = SerialPort.openPort(pty.path, 57600);
            assertNotNull(port);
            Process stty = new ProcessBuilder("stty", "-F", pty.path).start();
            String settings = new BufferedReader(new InputStreamReader(stty.getInputStream())).readLine();
            assertTrue(settings, settings.contains("57600"));

            FileDescriptor fd = port.fd();
            new FileOutputStream(fd).write(new byte[] { 0x68, 0x34, 0x10 });
            assertArrayEquals(new byte[] { 0x68, 0x34, 0x10 }, pty.read(3));
            pty.write(new byte[] { 0x7E, 0x00, (byte) 0x81 });
            byte[] got = new byte[3];
            FileInputStream in = new FileInputStream(fd);
            for (int n = 0; n < 3; ) n += in.read(got, n, 3 - n);
            assertArrayEquals(new byte[] { 0x7E, 0x00, (byte) 0x81 }, got);

            port.release();
            assertFalse(fd.valid());
            // The other wrapper binds to the same library; a speed the line has no constant for fails.
            assertNull(com.mitaren.prizeinterphone.serial.port.SerialPort.openPort(pty.path, 12345));
        }
    }
}
