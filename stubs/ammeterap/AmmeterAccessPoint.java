// Stand-in for an electricity meter's own WiFi access point (the device the app reaches at 192.168.4.1:31201 once
// the phone has joined the meter's network): a TCP server on 127.0.0.1 that reads com.valteto.ammeter.Protocol
// frames (bytes 68, body, CRC-16/Modbus low byte first, 16), checks each frame's CRC and layout, and keeps the WiFi
// it is given. Body: 1E 61 01 06 52 <name length> 06 'A' 'P' 'S' 80 90 A0 85 E0 <name, 30 bytes> 00 00 85 E1
// <password, 30 bytes> 00 00 sets name and password; 12 61 01 06 11 <channel 1-13> 06 'A' 'P' 'S' 80 90 A0 01 0F 5A
// puts them into effect. Each frame is answered with 68 <control> <command> <status> CRC 16, the control being
// the request's with its reply bit set and, for a refusal, its error bit (A1 accepted, E1 refused).
package ammeterap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AmmeterAccessPoint {
    private static final byte[] TAG = {0x06, 'A', 'P', 'S', (byte) 0x80, (byte) 0x90, (byte) 0xA0};

    /** The WiFi given by the last accepted name/password frame. */
    public volatile String ssid, password;
    /** The channel of the last accepted take-effect frame (-1: none yet); applied once it is in effect. */
    public volatile int channel = -1;
    public volatile boolean applied;
    /** Frames received, and refused. */
    public volatile int frames, refused;
    private ServerSocket server;

    public AmmeterAccessPoint start() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> {
                        try (s) {
                            serve(s);
                        } catch (IOException e) {
                            // the app went away
                        }
                    });
                } catch (IOException e) {
                    // closed
                }
            }
        });
        return this;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "ammeter-ap");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        s.setSoTimeout(500);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        while (!server.isClosed()) {
            int n;
            try {
                n = in.read(buf);
            } catch (SocketTimeoutException e) {
                if (frame.size() == 0) continue;
                n = 0;
            }
            if (n < 0) return;
            frame.write(buf, 0, n);
            byte[] f = frame.toByteArray();
            // A frame is whole once its CRC checks; what stops short of that for 500 ms is taken as it is.
            if (n > 0 && !crcOk(f)) continue;
            frame.reset();
            s.getOutputStream().write(answer(f));
        }
    }

    private synchronized byte[] answer(byte[] f) {
        frames++;
        byte[] b = crcOk(f) ? Arrays.copyOfRange(f, 1, f.length - 3) : new byte[0];
        int cmd = b.length > 4 ? b[4] & 0xff : 0;
        boolean ok = b.length > 12 && b[1] == 0x61 && b[2] == 0x01 && b[3] == 0x06
                && Arrays.equals(Arrays.copyOfRange(b, 6, 13), TAG);
        if (ok && cmd == 0x52 && b.length == 81 && b[0] == 0x1E && b[13] == (byte) 0x85 && b[14] == (byte) 0xE0
                && b[47] == (byte) 0x85 && b[48] == (byte) 0xE1) {
            String name = text(b, 15), pwd = text(b, 49);
            ok = name.length() > 0 && name.length() == b[5];
            if (ok) {
                ssid = name;
                password = pwd;
                applied = false;
            }
        } else if (ok && cmd == 0x11 && b.length == 16 && b[0] == 0x12 && b[13] == 0x01 && b[14] == 0x0F
                && b[15] == 0x5A) {
            ok = ssid != null && b[5] >= 1 && b[5] <= 13;
            if (ok) {
                channel = b[5];
                applied = true;
            }
        } else {
            ok = false;
        }
        if (!ok) refused++;
        byte[] body = {(byte) (ok ? 0xA1 : 0xE1), (byte) cmd, (byte) (ok ? 0 : 1)};
        int crc = crc(body);
        byte[] r = new byte[body.length + 4];
        r[0] = 0x68;
        System.arraycopy(body, 0, r, 1, body.length);
        r[r.length - 3] = (byte) crc;
        r[r.length - 2] = (byte) (crc >> 8);
        r[r.length - 1] = 0x16;
        return r;
    }

    /** A 30-byte field: its text up to the first 00, which must be followed by 00 only and two 00 bytes. */
    private static String text(byte[] b, int at) {
        int end = at;
        while (end < at + 30 && b[end] != 0) end++;
        for (int i = end; i < at + 32; i++) if (b[i] != 0) return "";
        return new String(b, at, end - at, StandardCharsets.ISO_8859_1);
    }

    private static boolean crcOk(byte[] f) {
        int n = f.length;
        if (n < 5 || f[0] != 0x68 || f[n - 1] != 0x16) return false;
        int crc = crc(Arrays.copyOfRange(f, 1, n - 3));
        return (f[n - 3] & 0xff) == (crc & 0xff) && (f[n - 2] & 0xff) == crc >> 8;
    }

    /** CRC-16/Modbus: start FFFF, reflected polynomial A001. */
    private static int crc(byte[] data) {
        int crc = 0xFFFF;
        for (byte d : data) {
            crc ^= d & 0xff;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? crc >> 1 ^ 0xA001 : crc >> 1;
        }
        return crc;
    }
}
