// Stand-in for the broker that manages server processes: it takes heartbeats from
// macromedia.jdbc.broker.server.BrokerHeartbeat in BrokerMessage's framing, prints their fields, and
// sends the shutdown message (type 3) after a given number of heartbeats or when "shutdown" is typed.
package standin.broker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

import macromedia.jdbc.broker.utilities.BrokerMessage;
import macromedia.jdbc.broker.utilities.LogMessageBuilder;

public class BrokerStandIn
{
    private final ServerSocket server;
    private final int shutdownAfter;
    private final PrintStream out;
    private volatile Socket client;

    /**
     * @param port the port on 127.0.0.1, 0 for a free one
     * @param shutdownAfter heartbeats after which a client is told to shut down, 0 for never
     */
    public BrokerStandIn(int port, int shutdownAfter, PrintStream out) throws IOException
    {
        this.server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        this.shutdownAfter = shutdownAfter;
        this.out = out;
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    /** Serves one client after another until the server socket is closed. */
    public void serve()
    {
        while (!server.isClosed())
        {
            try (Socket s = server.accept())
            {
                client = s;
                out.println("client connected from port " + s.getPort());
                receiveHeartbeats(s);
            }
            catch (IOException e)
            {
                if (!server.isClosed())
                {
                    out.println("error: " + e.getMessage());
                }
            }
        }
    }

    private void receiveHeartbeats(Socket s) throws IOException
    {
        BrokerMessage message = new BrokerMessage(new LogMessageBuilder(Logger.getLogger("standin.broker")));
        for (int count = 1;; count++)
        {
            try
            {
                message.receiveMessage(s);
            }
            catch (RuntimeException e)
            {
                out.println("client closed: " + e.getMessage());
                return;
            }
            if (message.getType() != 2)
            {
                out.println("message type " + message.getType() + " ignored");
                continue;
            }
            out.println("heartbeat " + count + ": session=" + message.readInt() + " client=" + message.readInt()
                    + " usage=" + message.readInt() + " time=" + message.readLong() + " cpuNs=" + message.readLong()
                    + " reserved=" + message.readLong() + " gcMs=" + message.readLong());
            if (count == shutdownAfter)
            {
                sendShutdown();
            }
        }
    }

    /** Sends the shutdown message to the connected client. */
    public synchronized void sendShutdown() throws IOException
    {
        Socket s = client;
        if (s == null || s.isClosed())
        {
            out.println("no client connected");
            return;
        }
        BrokerMessage message = new BrokerMessage(new LogMessageBuilder(Logger.getLogger("standin.broker")));
        message.writeHeader(1, 3);
        message.sendMessage(s);
        out.println("shutdown sent");
    }

    public void close() throws IOException
    {
        server.close();
    }

    /** Arguments: [port (default 0: a free one)] [heartbeats before shutdown (default 0: only when typed)] */
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int shutdownAfter = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        BrokerStandIn broker = new BrokerStandIn(port, shutdownAfter, System.out);
        System.out.println("broker stand-in listening on 127.0.0.1:" + broker.getPort() + " (type shutdown to stop the client)");
        Thread console = new Thread(() -> {
            try
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null;)
                {
                    if (line.trim().equals("shutdown"))
                    {
                        broker.sendShutdown();
                    }
                }
            }
            catch (IOException e)
            {
                System.out.println("error: " + e.getMessage());
            }
        });
        console.setDaemon(true);
        console.start();
        broker.serve();
    }
}
