// Stand-in for the device that WanStreamHelper talks to; the device itself is not rebuilt here.
// It answers the helper's protocol on this machine, with the JDK alone: UDP wakeups on ADDRESS:24216,
// and login, keep-alive and stream start on TCP ADDRESS:20554, one connection at a time. It streams
// only the COMMAND=FILE packets it is given, and prints what it gets.
// Start: java stubs/device/DeviceStandIn.java ADDRESS ACCOUNT PASSWORD [COMMAND=FILE...]
package device;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class DeviceStandIn implements Closeable {
    private static final int MAGIC = 0x71077407;

    private final String account;
    private final String password;
    private final String[] packets;
    private final PrintStream out;
    private final DatagramSocket udp;
    private final ServerSocket server;
    private volatile Socket client;

    /** Starts answering at once; each packet is COMMAND=FILE, the command in hex, e.g. 0x00010001=frame.bin. */
    public DeviceStandIn(String address, String account, String password, PrintStream out, String... packets)
            throws IOException {
        this.account = account;
        this.password = password;
        this.packets = packets;
        this.out = out;
        InetAddress host = InetAddress.getByName(address);
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(host, 24216));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, 20554));
        new Thread(this::receiveWakeups).start();
        new Thread(this::serve).start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java stubs/device/DeviceStandIn.java ADDRESS ACCOUNT PASSWORD [COMMAND=FILE...]");
            System.exit(2);
        }
        new DeviceStandIn(args[0], args[1], args[2], System.out, Arrays.copyOfRange(args, 3, args.length));
        System.out.println("device stand-in on " + args[0] + ": TCP 20554, UDP 24216");
    }

    private void receiveWakeups() {
        byte[] buf = new byte[64];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (p.getLength() >= 2 && buf[0] == (byte) 0xA8 && buf[1] == 0x16) {
                    out.println("wakeup from " + p.getAddress().getHostAddress());
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                client = s;
                out.println("connected from " + s.getInetAddress().getHostAddress());
                answer(new DataInputStream(s.getInputStream()), s.getOutputStream());
            } catch (IOException e) {
                if (client != null) {
                    out.println("connection closed");
                }
            }
            client = null;
        }
    }

    /** Reads the helper's 20-byte headers and their payloads, and answers each, until the connection ends. */
    private void answer(DataInputStream in, OutputStream os) throws IOException {
        byte[] head = new byte[20];
        while (true) {
            in.readFully(head);
            int command = intAt(head, 4);
            byte[] payload = new byte[intAt(head, 8)];
            in.readFully(payload);
            if (intAt(head, 0) != MAGIC) {
                out.println("bad magic, closing");
                return;
            }
            if (command == 0x00010004) {
                String a = text(payload, 0);
                String p = text(payload, 32);
                boolean ok = a.equals(account) && p.equals(password);
                out.println("login account=" + a + " password=" + p + (ok ? " accepted" : " refused, closing"));
                if (!ok) {
                    return;
                }
                send(os, 0x00010005, new byte[0]);
            } else if (command == 0x00010006) {
                out.println("keep-alive");
                send(os, 0x00010007, new byte[0]);
            } else if (command == 0x00010000) {
                out.println("stream start channel " + head[13]);
                for (String packet : packets) {
                    String[] commandAndFile = packet.split("=", 2);
                    send(os, Integer.decode(commandAndFile[0]), Files.readAllBytes(Paths.get(commandAndFile[1])));
                }
            } else {
                out.println("command 0x" + Integer.toHexString(command) + ", length " + payload.length);
            }
        }
    }

    /** One packet: a 40-byte header (magic, command, length, little-endian; the rest zero), then the data. */
    private static void send(OutputStream os, int command, byte[] data) throws IOException {
        byte[] head = new byte[40];
        putInt(head, 0, MAGIC);
        putInt(head, 4, command);
        putInt(head, 8, data.length);
        os.write(head);
        os.write(data);
        os.flush();
    }

    private static int intAt(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    /** The zero-padded text in the 32 bytes from at. */
    private static String text(byte[] b, int at) {
        int end = at;
        while (end < at + 32 && end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, at, end - at, StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        udp.close();
        server.close();
        Socket s = client;
        if (s != null) {
            s.close();
        }
    }
}
