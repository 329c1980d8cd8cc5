/*
 * Builds and parses length-prefixed binary messages in one reusable byte buffer. The write methods
 * append big-endian values at position, growing the buffer by half when needed, and sendMessage
 * patches the total length into bytes 2–5, writes everything up to position, and resets both
 * cursors. receiveMessage reads until the 6-byte header is in, takes the total length from it,
 * enlarges the buffer if the message is bigger, and keeps reading until the whole message has
 * arrived. It then sets readLimit to the byte count and position to 6, so the read methods walk
 * the body with bounds checks. Call order matters: writeHeader comes before the write calls and
 * sendMessage, and receiveMessage comes before getType or any read call.
 */
package macromedia.jdbc.broker.utilities;

import com.ddtek.portal.api.LoggerAPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

public class BrokerMessage
{
	private final LoggerAPI logApi;
        
    /**
     * Header fields
     * 0: protocol
     * 1: message type
     * 2-5: length
     * 
     * Message buffer will be sent on the wire.
     * The readLimit is the index of the first byte NOT in the received message,
     * which could be less than the buffer length.
     * The initial length value is 0, as a placeholder for later setting it.
     * The buffer is reused for multiple messages (single thread).
     */
    byte[] buffer = new byte[1024];
    int readLimit = 0;
    /**
     * Next byte to write while a message is built; after receiveMessage it is the next byte to
     * read, starting at 6, just past the header.
     */
    int position = 0;

	public BrokerMessage(LoggerAPI logApi) {
		this.logApi = logApi;
	}

    /**
     * Resets both cursors so each message starts at byte 0; writeHeader(1, 2) leaves bytes 01 02
     * 00 00 00 00 and position 6.
     */
    public void writeHeader(int version, int messageType)
    {
        position = 0;
        readLimit = 0;
        writeByte(version);
        writeByte(messageType);
        writeInt(0); // length placeholder, set when sending
    }

    /**
     * Only the low 8 bits are kept, so 300 is stored as 44.
     */
    public void writeByte(int value)
    {
        if (position + 1 > buffer.length)
        {
            growBuffer();
        }
        buffer[position++] = (byte) (value & 0xff);
    }

    /**
     * Stored most significant byte first. One growBuffer call is enough, because the buffer never
     * shrinks below 1024 bytes, so each growth adds at least 512.
     */
    public void writeLong(long value)
    {
        if (position + 8 > buffer.length)
        {
            growBuffer();
        }
        buffer[position++] = (byte) (value >>> 56);
        buffer[position++] = (byte) ((value >> 48) & 0xff);
        buffer[position++] = (byte) ((value >> 40) & 0xff);
        buffer[position++] = (byte) ((value >> 32) & 0xff);
        buffer[position++] = (byte) ((value >> 24) & 0xff);
        buffer[position++] = (byte) ((value >> 16) & 0xff);
        buffer[position++] = (byte) ((value >> 8) & 0xff);
        buffer[position++] = (byte) (value & 0xff);
    }

    public void writeInt(int value)
    {
        if (position + 4 > buffer.length)
        {
            growBuffer();
        }
        buffer[position++] = (byte) (value >>> 24);
        buffer[position++] = (byte) ((value >> 16) & 0xff);
        buffer[position++] = (byte) ((value >> 8) & 0xff);
        buffer[position++] = (byte) (value & 0xff);
    }

    public void writeShort(int value)
    {
        if (position + 2 > buffer.length)
        {
            growBuffer();
        }
        buffer[position++] = (byte) ((value >> 8) & 0xff);
        buffer[position++] = (byte) (value & 0xff);
    }

    /**
     * A 2-byte length goes first, then the raw bytes; the loop is needed because a long array can
     * need more than one growth. A 2-character ASCII string writes 00 02 followed by its two
     * bytes.
     */
    public void writeBytes(byte[] b, int startIndex, int length)
    {
        writeShort(length);
        while (position + length > buffer.length)
        {
            growBuffer();
        }
        System.arraycopy(b, startIndex, buffer, position, length);
        position += length;
    }

    public void writeString(String str)
    {
        byte[] b = str.getBytes(StandardCharsets.UTF_8);
        writeBytes(b, 0, b.length);
    }

    /**
     * The length written is the whole message, header included, so the 50-byte heartbeat gets 00
     * 00 00 32 in bytes 2–5.
     */
    public void sendMessage(Socket s) throws IOException
    {
    	IOException caughtIOException = null; 
    	boolean isSent = false;
    	
    	try {
    		writeLength(position);
    		OutputStream os = s.getOutputStream();
    		os.write(buffer, 0, position);
    		os.flush();
    		isSent = true;
    	} catch (IOException ioe) {
    		caughtIOException = ioe; 
    		throw ioe;
		} finally {
	    	// Logging happens before the cursors are reset, because logMessage reads the buffer up
	    	// to position; the reset also runs after a failed write.
	    	if (logApi.isFinestLoggable()) {
	    		logApi.startLogMessage();
	    		logMessage(s, isSent, position, caughtIOException);
	    		logApi.log(Level.FINEST, "BrokerMessage.sendMessage");
	    	}
	    	readLimit = 0;
	        position = 0;
    	}
    }
    
    /**
     * Each field is logged only if enough bytes exist for it, so a short or failed receive logs
     * just the bytes it got. Body bytes from index 6 are escaped so that binary data cannot break
     * the [key=value] layout.
     */
    private void logMessage(Socket s, boolean succeeded, int length, Exception caughtIOException) {
		logApi.addLogPair("local", s.getLocalPort()).addLogPair("remote", s.getPort());
		if (length > 0) logApi.addLogPair("protocol", (int) buffer[0]);
		if (length > 1) logApi.addLogPair("type", (int) buffer[1]);
		if (length > 5) logApi.addLogPair("length", getLength());
		if (length > 6) {
			StringBuilder sb = new StringBuilder();
			for (int i = 6; i < length; i++) {
				LogMessageBuilder.appendEscapedByte(sb, buffer[i]);
			}
			logApi.addLogPair("message", sb.toString());
		}
		logApi.addLogPair("success", succeeded);
		
		if (caughtIOException != null) {
			logApi.addLogPair("e", caughtIOException.getMessage());
		}

	}

	private void writeLength(int length) {
    	buffer[2] = (byte) (length >>> 24);
        buffer[3] = (byte) ((length >> 16) & 0xff);
        buffer[4] = (byte) ((length >> 8) & 0xff);
        buffer[5] = (byte) (length & 0xff);
    }

	public void receiveMessage(Socket s) throws IOException
    {
        InputStream is = null;
        int bytesRead = 0;
        // Until the header is known, a read may fill up to the whole buffer; after that,
        // messageLength limits each read to the rest of the message.
        int messageLength = buffer.length;
        boolean isHeaderRead = false;
        boolean isReceived = false;
        IOException caughtIOException = null; 
        
        position = 0;
        readLimit = 0;        
        
        try {
			is = s.getInputStream();
			while (true) {
			    int n = is.read(buffer, bytesRead, messageLength - bytesRead);
			    // End of stream is reported as a RuntimeException, not an IOException, so it skips
			    // the IOException handler but still reaches the finally block.
			    if (n == -1) {
					if (bytesRead > 0) {
						throw new RuntimeException("Broker message protocol error - message shorter than length indicates");
					}
					throw new RuntimeException("Connection closed");
			    }
			    bytesRead += n; // total bytes read so far
			    
			    // Runs once, when the first 6 bytes are in. A header length of 2000 with the
			    // 1024-byte buffer allocates 2000 bytes, copies what was read, and carries on
			    // reading into the new buffer.
			    if (bytesRead >= 6 && !isHeaderRead)
			    {
			    	messageLength = getLength();
			    	// Anything under 6 cannot even hold the header; this also rejects a top length
			    	// byte of 0x80 or more, because getLength then yields a negative value.
			    	if (messageLength < 6)
			    	{
			    		throw new RuntimeException("Broker message protocol error - invalid message length");
			    	}
			    	if (messageLength > buffer.length)
			    	{
			    		byte[] bigBuffer = new byte[messageLength];
			    		System.arraycopy(buffer, 0, bigBuffer, 0, bytesRead);
			    		buffer = bigBuffer;
			    	}
			        isHeaderRead = true;
			    }
			    
			    if (bytesRead >= messageLength) {
			    	// have read entire message
					break;
			    }
			}
			isReceived = true;
        } catch (IOException ioe) {
        	caughtIOException = ioe;
        	throw ioe;
        } finally { 
    		// Set even when reading fails, so readLimit always matches the bytes actually in the
    		// buffer, and reads start past the header.
    		readLimit = bytesRead;
    		position = 6;
    		
    		if (logApi.isFinestLoggable()) {
        		logApi.startLogMessage();
        		logMessage(s, isReceived, bytesRead, caughtIOException);
        		logApi.log(Level.FINEST, "BrokerMessage.getMessageBytes");
    		}
    	}

    }
    
    /**
     * Returned as a signed byte, so protocol values from 128 to 255 come back negative; getType
     * below behaves the same way.
     */
    public int getProtocol()
    {
    	// 1st byte is protocol
        return buffer[0];   
    }

    private int getLength()
    {
        // The first byte is left unmasked and supplies the sign, while the other three are masked
        // to keep their own bit positions.
        return (buffer[2] << 24) | ((buffer[3] << 16) & 0xff0000) | ((buffer[4] << 8) & 0xff00) | (buffer[5] & 0xff);
    }

    public int getType()
    {
    	// 2nd byte is message type
        return buffer[1];   
    }

    public String readString() throws RuntimeException
    {
        // The prefix is read as unsigned, so a string can be 0 to 65535 bytes, and it is checked
        // against readLimit before it is decoded.
        int stringLength = readShort();
        if (position + stringLength > readLimit)
        {
            throw new RuntimeException("Broker message protocol error - reading past end of message");
        }
        String s = new String(buffer, position, stringLength, StandardCharsets.UTF_8);
        position += stringLength;
        return s;
    }

    public long readLong() throws RuntimeException
    {
        if (position + 8 > readLimit)
        {
            throw new RuntimeException("Broker message protocol error - reading past end of message");
        }
        return ((long) (buffer[position++] & 0xff) << 56) | ((long) (buffer[position++] & 0xff) << 48)
            | ((long) (buffer[position++] & 0xff) << 40) | ((long) (buffer[position++] & 0xff) << 32)
            | ((long) (buffer[position++] & 0xff) << 24) | ((long) (buffer[position++] & 0xff) << 16)
            | ((long) (buffer[position++] & 0xff) << 8) | (long) (buffer[position++] & 0xff);
    }

    public int readInt() throws RuntimeException
    {
        if (position + 4 > readLimit)
        {
            throw new RuntimeException("Broker message protocol error - reading past end of message");
        }
        return (buffer[position++] << 24) | ((buffer[position++] << 16) & 0xff0000) | ((buffer[position++] << 8) & 0xff00)
            | (buffer[position++] & 0xff);
    }

    /**
     * Unsigned, from 0 to 65535, unlike readByte, which returns the signed byte from -128 to 127.
     */
    public int readShort() throws RuntimeException
    {
        if (position + 2 > readLimit)
        {
            throw new RuntimeException("Broker message protocol error - reading past end of message");
        }
        return ((buffer[position++] << 8) & 0xff00) | (buffer[position++] & 0xff);
    }

    public int readByte() throws RuntimeException
    {
        if (position + 1 > readLimit)
        {
            throw new RuntimeException("Broker message protocol error - reading past end of message");
        }
        return buffer[position++];
    }

    /**
     * Grows the capacity by half, 1024 to 1536, copying only the bytes written so far.
     */
    private void growBuffer()
    {
        byte[] bigBuffer = new byte[buffer.length + buffer.length / 2];
        System.arraycopy(buffer, 0, bigBuffer, 0, position);
        buffer = bigBuffer;
    }

}
