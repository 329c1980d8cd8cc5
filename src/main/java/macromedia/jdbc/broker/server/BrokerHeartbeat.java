/*
 * Runs a heartbeat loop that keeps this JVM registered with a broker and shuts the JVM down when
 * the broker asks it to. run connects to host:port, then repeatedly sends a protocol-1, type-2
 * message holding the session id, client id, current database usage, wall-clock time, process CPU
 * time, a zero and total GC time, and then waits up to the heartbeat interval for a reply. A
 * timeout only leads to the next heartbeat, a type-3 reply ends the loop, and any other reply is
 * logged and ignored. Once the loop ends for any reason, the socket is closed, the code waits for
 * the reflected usage method to report zero, and the JVM exits.
 */
package macromedia.jdbc.broker.server;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import macromedia.jdbc.broker.utilities.BrokerMessage;
import macromedia.jdbc.broker.utilities.LogMessageBuilder;
import macromedia.jdbc.broker.utilities.SocketUtils;

public class BrokerHeartbeat implements Runnable
{
    /**
     * Host and port come from splitting the broker address at its first colon in the constructor.
     */
    String host;
    int port;
    int clientId;
    int timeoutMillis;
    int sessionId;

    Logger logger;
    private LogMessageBuilder logBuilder;

    /**
     * Called with a null receiver, so it must be a static, no-argument method whose result casts
     * to Integer; run checks it for null before the first heartbeat.
     */
    Method usageMethod = null;

    /**
     * brokerAddress must contain a colon: "broker:9000" gives host "broker" and port 9000, while
     * an address without one makes substring(0, -1) throw. heartbeatSeconds 30 gives a 30000 ms
     * read timeout; 0 gives a socket timeout of 0, which Socket treats as waiting with no limit.
     */
    public BrokerHeartbeat(String brokerAddress, int clientId, int heartbeatSeconds, int sessionId, Method usageMethod)
    {
        int i = brokerAddress.indexOf(':');
        this.host = brokerAddress.substring(0, i);
        this.port = Integer.parseInt(brokerAddress.substring(i + 1));
        this.clientId = clientId;
        this.timeoutMillis = heartbeatSeconds * 1000;
        this.sessionId = sessionId;
        this.usageMethod = usageMethod;

        // Both fields use the same named logger; logger is used only for the level checks that
        // guard each message built through logBuilder.
        this.logger = Logger.getLogger("datadirect.cloud.broker");
        this.logBuilder = new LogMessageBuilder(Logger.getLogger("datadirect.cloud.broker"));
    }

    /**
     * Heartbeat thread logic
     */
    public void run()
    {
        Socket socket = null;
        // One message object and its buffer are reused for every heartbeat sent and every reply
        // read.
        BrokerMessage message = new BrokerMessage(logBuilder);
        boolean shutDown = false;
        boolean messageReceived = false;

        try
        {
            socket = new Socket(host, port);
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.SEVERE))
            {
                logBuilder.startLogMessage("Unable to connect to Broker. ").addText(e.getMessage()).log(Level.SEVERE, "Session.connect");
            }

            // A failed connect returns without reaching the finally block below, so the JVM is not
            // exited on this path.
            return;
        }

        // Checked only after connecting, so the open socket has to be closed before returning.
        if (usageMethod == null)
        {
            if (logger.isLoggable(Level.SEVERE))
            {
                logBuilder.startLogMessage("Server Shutdown. ").addText("Unable to get database usage information.")
                        .log(Level.SEVERE, "Session.connect");
            }
            SocketUtils.close(socket);
            return;
        }

        try
        {
            // Send heartbeats, receive commands from Broker
            while (!shutDown)
            {
                // Send heartbeat message
                int currentDatabaseUsage = getDatabaseUsage();
                // Header for protocol 1, message type 2; with three ints and four longs after the
                // 6-byte header, each heartbeat is 50 bytes.
                message.writeHeader(1, 2);
                message.writeInt(sessionId);
                message.writeInt(clientId);
                message.writeInt(currentDatabaseUsage);
                message.writeLong(System.currentTimeMillis());
                message.writeLong(getCpuTime());
                message.writeLong(0); // always 0
                message.writeLong(getGcTime());

                message.sendMessage(socket);

                // Check for message from Broker
                // The read will timeout after a given interval, at which point
                // we'll send another heartbeat
                messageReceived = true;
                try
                {
                    // Set before every read, so each wait for a broker command is bounded by the
                    // heartbeat interval.
                    socket.setSoTimeout(timeoutMillis);

                    message.receiveMessage(socket);
                }
                catch (SocketTimeoutException e)
                {
                    messageReceived = false;
                }
                catch (Exception e)
                {
                    if (logger.isLoggable(Level.SEVERE))
                    {
                        logBuilder.startLogMessage("Error receiving message from Broker. ").addText(e.getMessage())
                                .log(Level.SEVERE, "Server.Heartbeat");
                    }

                    break;
                }

                if (messageReceived)
                {
                    // Process message from Broker; type 3 is a server shutdown
                    if (message.getType() == 3)
                    {
                        if (logger.isLoggable(Level.INFO))
                        {
                            logBuilder.startLogMessage("Server Shutdown message from Broker.").log(Level.INFO, "Server.Shutdown");
                        }
                        shutDown = true;
                    }
                    else
                    {
                        if (logger.isLoggable(Level.INFO))
                        {
                            logBuilder.startLogMessage("Unknown message from Broker. ").addText("This message will be ignored.")
                                    .log(Level.INFO, "Server.Heartbeat");
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            if (logger.isLoggable(Level.SEVERE))
            {
                logBuilder.startLogMessage("Error communicating with Broker. ").addText(e.getMessage())
                        .log(Level.SEVERE, "Server.Heartbeat");
            }
        }
        finally
        {
            SocketUtils.close(socket);
            // Polls once a second until usage reaches zero; getDatabaseUsage returns 0 when the
            // call fails, so a failing usage method ends the wait at once. Interrupts are
            // swallowed and the polling goes on.
            while (getDatabaseUsage() > 0)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                }
            }
            // Ends the whole JVM whichever way the loop ended: a shutdown command, a send error or
            // a receive error.
            System.exit(0);
        }
    }

    /**
     * Obtain this JVM's process CPU time.
     *
     * @return JVM CPU time in nanoseconds, or 1 if this information is not available
     */
    private static long getCpuTime()
    {
        OperatingSystemMXBean enhancedOsBean = ManagementFactory.getOperatingSystemMXBean();
        if (enhancedOsBean == null)
        {
            return 1L;
        }
        long cpuTime;
        try
        {
            // Invoked through reflection
            Method cpuTimeMethod = Class.forName("com.sun.management.OperatingSystemMXBean").getMethod("getProcessCpuTime");
            cpuTime = (Long) cpuTimeMethod.invoke(enhancedOsBean);
        }
        catch (Exception ex)
        {
            // Return a dummy value on failure
            cpuTime = 1L;
        }
        return cpuTime;
    }


    /**
     * Get the total time spent garbage collecting in the JVM
     * @return Garbage Collection time in milliseconds
     */
    private static long getGcTime()
    {
        long totalGcTime = 0;

        List<GarbageCollectorMXBean> collectors = ManagementFactory.getGarbageCollectorMXBeans();
        // Sums the cumulative collection time of every collector the JVM reports, giving a running
        // total rather than the time since the last heartbeat.
        for(GarbageCollectorMXBean collector: collectors)
        {
            totalGcTime += collector.getCollectionTime();
        }

        return totalGcTime;
    }

    /**
     * Get the current database usage for this JVM by invoking the usage method.
     * Failures are written to the log.
     *
     * @return database usage if the method can be invoked, otherwise 0
     */
    private int getDatabaseUsage()
    {
        int databaseUsage = 0;
        try
        {
            // Invocation of the database usage method
            databaseUsage = (Integer) usageMethod.invoke(null);
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.SEVERE))
            {
                logBuilder.startLogMessage("Error getting database usage information. ").addText(e.getMessage())
                        .log(Level.SEVERE, "Server.Heartbeat");
            }
        }

        return databaseUsage;
    }

}
