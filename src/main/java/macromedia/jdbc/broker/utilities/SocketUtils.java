package macromedia.jdbc.broker.utilities;

import java.io.IOException;
import java.net.Socket;

public class SocketUtils
{
    /**
     * Closes the socket, if any, ignoring any error.
     */
    public static void close(Socket socket)
    {
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
