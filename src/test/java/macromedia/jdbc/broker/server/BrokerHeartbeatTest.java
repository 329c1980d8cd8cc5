/*
 * Tests the heartbeat client end to end by running ServerMain in a separate JVM and judging it by
 * its exit code and printed text. The first test points the client at a BrokerStandIn that serves
 * on a background thread and writes its log to memory; once the client has exited, the test parses
 * that log for two numbered heartbeats and the shutdown exchange. The second test points the
 * client at a port where nothing listens and reads the child's own output instead.
 */
package macromedia.jdbc.broker.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.broker.BrokerStandIn;

class BrokerHeartbeatTest
{
    /** Runs ServerMain in a child JVM, since the heartbeat ends its process. */
    private static Process startClient(int brokerPort) throws Exception
    {
        // The child uses the test JVM's own java binary and class path, so it runs the same
        // compiled ServerMain.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The log pattern below expects session=42 and client=7 for these arguments. Merging
        // stderr into stdout puts all of the child's output in one stream for the second test to
        // read.
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ServerMain.class.getName(),
                "127.0.0.1:" + brokerPort, "7", "1", "42").redirectErrorStream(true).start();
    }

    @Test
    void heartbeatsReachTheBrokerAndShutdownEndsTheClient() throws Exception
    {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush on the PrintStream makes every logged line reach the byte buffer before the
        // text is matched after the run.
        BrokerStandIn broker = new BrokerStandIn(0, 2, new PrintStream(log, true, StandardCharsets.UTF_8));
        Thread serving = new Thread(broker::serve);
        serving.start();
        try
        {
            Process client = startClient(broker.getPort());
            // The bounded wait makes the test fail, rather than hang, if the client never exits.
            assertTrue(client.waitFor(30, TimeUnit.SECONDS), "the client ends after the shutdown");
            assertEquals(0, client.exitValue());
        }
        finally
        {
            // Closing the broker lets serve() return, and the join is time-limited so a stuck
            // serving thread cannot block the test.
            broker.close();
            serving.join(5000);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        // Group 1 is the heartbeat number, group 2 the time and group 3 cpuNs; usage and reserved
        // must be 0, and gcMs may be any number.
        Matcher beat = Pattern.compile("heartbeat (\\d): session=42 client=7 usage=0 time=(\\d+) cpuNs=(\\d+) reserved=0 gcMs=\\d+")
                .matcher(text);
        // Each find() resumes after the previous match, so heartbeat 1 must appear before
        // heartbeat 2 in the log.
        for (int n = 1; n <= 2; n++)
        {
            assertTrue(beat.find(), text);
            assertEquals(String.valueOf(n), beat.group(1));
            // A cpuNs above 1 shows that a measured CPU time is sent rather than a zero or one
            // placeholder.
            assertTrue(Long.parseLong(beat.group(3)) > 1, "the real process CPU time is sent: " + text);
        }
        assertTrue(text.contains("shutdown sent") && text.contains("client closed"), text);
    }

    @Test
    void unreachableBrokerIsLoggedAndTheHeartbeatReturns() throws Exception
    {
        int port;
        // Binding port 0 lets the OS choose a free port, and closing the socket before the child
        // starts leaves nothing listening there, so the client's connect is refused.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        Process client = startClient(port);
        assertTrue(client.waitFor(30, TimeUnit.SECONDS));
        String output = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(output.contains("Unable to connect to Broker"), output);
        // The client still exits with status 0 when the broker cannot be reached.
        assertEquals(0, client.exitValue());
    }
}
