/*
 * Round-trips BrokerMessage over a real loopback socket pair and checks that malformed input is
 * refused. Before each test, connect() opens a server socket, connects a client to it and accepts
 * the peer; the client side writes and the peer side reads, and close() releases all three
 * afterwards. Every message is built with a LogMessageBuilder over a java.util.logging logger.
 */
package macromedia.jdbc.broker.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BrokerMessageTest
{
    private ServerSocket server;
    private Socket client;
    private Socket peer;

    @BeforeEach
    void connect() throws Exception
    {
        // Port 0 picks a free port. The client can connect before accept() is called because the
        // pending connection waits in the backlog of 1.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        peer = server.accept();
    }

    @AfterEach
    void close() throws Exception
    {
        client.close();
        peer.close();
        server.close();
    }

    private static BrokerMessage newMessage()
    {
        return new BrokerMessage(new LogMessageBuilder(Logger.getLogger("test.broker")));
    }

    @Test
    void messageWrittenIsReadBackOverASocket() throws Exception
    {
        BrokerMessage out = newMessage();
        // Protocol 1 and type 2 are what getProtocol and getType must return on the reading side.
        out.writeHeader(1, 2);
        out.writeInt(-42);
        out.writeLong(1L << 40);
        out.writeShort(513);
        out.writeByte(7);
        // The e-acute checks that a non-ASCII character survives writeString and readString.
        out.writeString("h\u00e9llo");
        // 300 longs add 2,400 bytes, which forces the write buffer to grow while the message is
        // being built.
        for (int i = 0; i < 300; i++)
        {
            out.writeLong(i); // past the initial buffer
        }
        out.sendMessage(client);

        BrokerMessage in = newMessage();
        in.receiveMessage(peer);
        assertEquals(1, in.getProtocol());
        assertEquals(2, in.getType());
        // Values are read back in the order and with the types they were written; the assertions
        // check each value against the one written at the same position.
        assertEquals(-42, in.readInt());
        assertEquals(1L << 40, in.readLong());
        assertEquals(513, in.readShort());
        assertEquals(7, in.readByte());
        assertEquals("h\u00e9llo", in.readString());
        for (int i = 0; i < 300; i++)
        {
            assertEquals(i, in.readLong());
        }
        // After the last long no bytes remain, so reading one more byte must throw.
        assertThrows(RuntimeException.class, in::readByte, "reading past the end is refused");
    }

    @Test
    void messageShorterThanItsLengthIsRefused() throws Exception
    {
        OutputStream os = client.getOutputStream();
        // The message declares a length of 20, but only these 8 bytes arrive. shutdownOutput ends
        // the stream, so receiveMessage sees end-of-stream instead of waiting for more data.
        os.write(new byte[] { 1, 2, 0, 0, 0, 20, 9, 9 });
        client.shutdownOutput();

        RuntimeException e = assertThrows(RuntimeException.class, () -> newMessage().receiveMessage(peer));
        assertTrue(e.getMessage().contains("shorter than length"), e.getMessage());
    }

    @Test
    void lengthBelowTheHeaderIsRefused() throws Exception
    {
        // Six bytes arrive and the declared length is 5, which is smaller than the header that
        // carries it; receiveMessage must reject this as an invalid length.
        client.getOutputStream().write(new byte[] { 1, 3, 0, 0, 0, 5 });

        RuntimeException e = assertThrows(RuntimeException.class, () -> newMessage().receiveMessage(peer));
        assertTrue(e.getMessage().contains("invalid message length"), e.getMessage());
    }
}
