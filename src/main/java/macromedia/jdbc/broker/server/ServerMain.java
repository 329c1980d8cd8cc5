package macromedia.jdbc.broker.server;

import java.lang.reflect.Method;

import macromedia.jdbc.sqlserver.base.BaseConnection;

/**
 * Starts a broker-managed server process: runs the heartbeat to the broker, which ends the process
 * once the broker asks for a shutdown and no driver connection is open any more.
 */
public class ServerMain
{
    /**
     * The database usage reported to the broker.
     *
     * @return the number of driver connections open in this JVM
     */
    public static int getDatabaseUsage()
    {
        return BaseConnection.getOpenConnectionCount();
    }

    /**
     * Arguments: brokerHost:port clientId heartbeatSeconds sessionId
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length != 4)
        {
            System.err.println("usage: ServerMain brokerHost:port clientId heartbeatSeconds sessionId");
            System.exit(2);
        }
        Method usageMethod = ServerMain.class.getMethod("getDatabaseUsage");
        BrokerHeartbeat heartbeat = new BrokerHeartbeat(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                Integer.parseInt(args[3]), usageMethod);
        new Thread(heartbeat, "broker-heartbeat").start();
    }
}
