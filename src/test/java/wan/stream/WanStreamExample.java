package wan.stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays an app's part: starts the helper against the device at -Dip, asks for a stream and prints what comes.
 * mvn -q test -Dtest=WanStreamExample -Dip=127.0.0.1 -Daccount=... -Dpassword=... [-Dchannel=1] [-Dseconds=10]
 */
@RunWith(RobolectricTestRunner.class)
public class WanStreamExample {

    @Test
    public void run() throws InterruptedException {
        WanStreamHelper helper = new WanStreamHelper(RuntimeEnvironment.getApplication(),
                System.getProperty("ip", "127.0.0.1"), new MainListener() {
            @Override
            public void onReceived(String ip, ReceivedPacket p) {
                System.out.println("received from " + ip + ": command " + String.format("0x%08X", p.command)
                        + ", length " + p.length + ", first bytes " + NetUtils.toHex(p.payload, Math.min(8, p.length)));
            }

            @Override
            public void onSocketFailed(String ip) {
                System.out.println("socket failed: " + ip);
            }
        });
        // Without -Daccount or -Dpassword, empty strings are passed.
        helper.start(System.getProperty("account", ""), System.getProperty("password", ""));
        // A non-numeric -Dchannel throws NumberFormatException here, after start but before any
        // request.
        helper.requestStream(Integer.parseInt(System.getProperty("channel", "1")));
        // Keeps this thread alive for -Dseconds so callbacks can print before stop.
        Thread.sleep(1000L * Integer.parseInt(System.getProperty("seconds", "10")));
        helper.stop();
    }
}
