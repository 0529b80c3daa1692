package wan.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import device.DeviceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.AbstractMap.SimpleEntry;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives a real WanStreamHelper against the device stand-in on 127.0.0.1, as an app does. */
@RunWith(RobolectricTestRunner.class)
public class WanStreamHelperTest {
    private static final String IP = "127.0.0.1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the device's threads through an auto-flushing PrintStream; deviceSaw reads it as
     * text while they write.
     */
    private final ByteArrayOutputStream deviceLog = new ByteArrayOutputStream();
    /**
     * Blocking queues let the test thread wait, with a timeout, for the calls the listener
     * receives.
     */
    private final BlockingQueue<Map.Entry<String, ReceivedPacket>> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> failures = new LinkedBlockingQueue<>();
    private DeviceStandIn device;
    private WanStreamHelper helper;

    private final MainListener listener = new MainListener() {
        @Override
        public void onReceived(String ip, ReceivedPacket p) {
            received.add(new SimpleEntry<>(ip, p));
        }

        @Override
        public void onSocketFailed(String ip) {
            failures.add(ip);
        }
    };

    @After
    public void stopAll() throws IOException {
        // Either may be null: reportsFailureWhenNothingListens starts no device, and
        // constructorFallsBackForAnInvalidAddress starts neither.
        if (helper != null) {
            helper.stop();
        }
        if (device != null) {
            device.close();
        }
    }

    private void startDevice(String account, String... packets) throws IOException {
        // The password is always "secret", matching startHelper; the device sends every
        // COMMAND=FILE packet after each stream start.
        device = new DeviceStandIn(IP, account, "secret", new PrintStream(deviceLog, true), packets);
    }

    private void startHelper(String account) {
        helper = new WanStreamHelper(RuntimeEnvironment.getApplication(), IP, listener);
        helper.start(account, "secret");
    }

    private int deviceSaw(String text) {
        // Split with limit -1 keeps trailing empty parts, so "keep-alive\nkeep-alive\n" split on
        // "keep-alive\n" gives three parts, two matches. The text is a regex, so the dots in IP
        // also match themselves.
        return deviceLog.toString().split(text, -1).length - 1;
    }

    /** Waits up to ten seconds for the device to print text the given number of times. */
    private void awaitDevice(String text, int times) throws InterruptedException {
        // Polls every 20 ms; after ten seconds the assertion fails and prints the whole device
        // log.
        for (long end = System.currentTimeMillis() + 10_000; deviceSaw(text) < times; Thread.sleep(20)) {
            assertTrue("device never saw " + times + " x " + text + ":\n" + deviceLog, System.currentTimeMillis() < end);
        }
    }

    @Test
    public void logsInAndThenSendsQueuedCommands() throws Exception {
        startDevice("admin");
        startHelper("admin");
        // Queued right after start, before login can have finished; the device must still see both
        // the login and the stream start.
        helper.queueStreamStart(2);
        awaitDevice("login account=admin password=secret accepted\n", 1);
        awaitDevice("stream start channel 2\n", 1);
    }

    @Test
    public void requestsStreamsWithTheirChannelAndWakesTheDevice() throws Exception {
        startDevice("admin");
        startHelper("admin");
        awaitDevice("wakeup from " + IP, 1);
        helper.requestStream(1);
        helper.requestStream(5);
        helper.queueStreamStart(5);
        // Counts are cumulative, so this needs a second wakeup beyond the one seen after start.
        awaitDevice("wakeup from " + IP, 2);
        awaitDevice("stream start channel 1\n", 1);
        // The device prints header byte 13 as the channel.
        awaitDevice("stream start channel 0\n", 1);
        awaitDevice("stream start channel 5\n", 1);
    }

    @Test
    public void handsEachPacketToTheListenerWhole() throws Exception {
        int[] commands = {0x00010001, 0x00010001, 0x00010011, 0x0001000D};
        byte[][] payloads = new byte[4][];
        String[] packets = new String[4];
        // A fixed seed gives the same payloads on every run, and the sizes mix long and short
        // packets back to back.
        Random random = new Random(7);
        int[] sizes = {5000, 100, 3000, 300};
        for (int i = 0; i < 4; i++) {
            payloads[i] = new byte[sizes[i]];
            random.nextBytes(payloads[i]);
            File file = folder.newFile();
            Files.write(file.toPath(), payloads[i]);
            // Builds the COMMAND=FILE form, e.g. "0x00010011=" plus the file path, which the
            // device reads with Integer.decode.
            packets[i] = String.format("0x%08X=%s", commands[i], file);
        }
        startDevice("admin", packets);
        startHelper("admin");
        helper.requestStream(1);
        for (int i = 0; i < 4; i++) {
            Map.Entry<String, ReceivedPacket> got = received.poll(10, TimeUnit.SECONDS);
            assertNotNull("packet " + i + " never came", got);
            assertEquals(IP, got.getKey());
            assertEquals(commands[i], got.getValue().command);
            // Whole-array equality fails if a payload came short, split or mixed with the next
            // packet.
            assertArrayEquals(payloads[i], got.getValue().payload);
        }
    }

    @Test
    public void keepsTheLinkAlive() throws Exception {
        startDevice("admin");
        startHelper("admin");
        awaitDevice("keep-alive\n", 3);
    }

    @Test
    public void reportsFailureWhenNothingListens() throws Exception {
        startHelper("admin");
        // With no device started, nothing listens, and the failure must come within ten seconds.
        assertEquals(IP, failures.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void reportsFailureWhenTheDeviceGoesAway() throws Exception {
        startDevice("admin");
        startHelper("admin");
        awaitDevice("keep-alive\n", 1);
        // Closing the device also closes its open connection; the helper gets up to 30 seconds to
        // report it.
        device.close();
        assertEquals(IP, failures.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void stopClosesTheConnectionQuietly() throws Exception {
        startDevice("admin");
        startHelper("admin");
        awaitDevice("keep-alive\n", 1);
        helper.stop();
        // The device prints this when reading fails on a connection a client had opened.
        awaitDevice("connection closed\n", 1);
        assertNull(received.poll(1, TimeUnit.SECONDS));
        // Stop must raise no callbacks; this poll need not wait, because the one-second wait above
        // has already passed.
        assertNull(failures.poll());
        // The same helper is started again and must reconnect and request a stream.
        helper.start("admin", "secret");
        helper.requestStream(1);
        awaitDevice("stream start channel 1\n", 1);
    }

    // ==================== rules the jobs rest on ====================

    @Test
    public void constructorFallsBackForAnInvalidAddress() {
        for (String invalid : new String[] {"device.local", "10.1.x.3", "10.1.2.300", "0.0.0.0"}) {
            assertEquals(invalid, "192.168.88.1", new WanStreamHelper(RuntimeEnvironment.getApplication(), invalid, listener).serverIp);
        }
        for (String valid : new String[] {"10.1.2.3", "10.0.0.5"}) {
            assertEquals(valid, new WanStreamHelper(RuntimeEnvironment.getApplication(), valid, listener).serverIp);
        }
    }

    @Test
    public void loginCutsALongAccountTo32Bytes() throws Exception {
        // Exactly 32 characters; the device reads the account from at most 32 zero-padded bytes,
        // so the longer name must arrive cut to this one, with the password intact at offset 32.
        String account = "0123456789abcdef0123456789ABCDEF";
        startDevice(account);
        startHelper(account + "-cut-off");
        awaitDevice("login account=" + account + " password=secret accepted\n", 1);
    }
}
