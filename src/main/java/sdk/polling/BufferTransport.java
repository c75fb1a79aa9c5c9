/*
 * In-memory Thrift transport. load drains an InputStream into a byte array that read then serves
 * in order, while write collects into a separate buffer created on first use. ResponseParser loads
 * each HTTP response body here and lets a binary protocol decode it. load must run before any
 * read, and each load replaces the data and rewinds the position to zero.
 */
package sdk.polling;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Buffered transport. RPC done in-memory.
 */
public class BufferTransport extends TTransport {

    /**
     * Guards only the creation of writeBuffer and the writes into it. Neither load nor read takes
     * this lock.
     */
    private final Object lock = new Object();

    int position = 0;
    private byte[] data;

    /**
     * The stream is closed even if reading fails. The return value is the number of bytes loaded.
     */
    public int load(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[1024];

        try {
            while ((nRead = in.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();
        } finally {
            in.close();
        }

        this.data = buffer.toByteArray();
        this.position = 0;

        return this.data.length;
    }


    /**
     * Reports the transport as never open. open and close do nothing because there is no
     * underlying connection.
     */
    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public void open() throws TTransportException {

    }

    @Override
    public void close() {

    }

    /**
     * load() must run before this. Copies at most length bytes into buf at index offset. Once all loaded
     * data is consumed it returns 0 and does not block.
     */
    @Override
    public int read(byte[] buf, int offset, int length) throws TTransportException {

        // Example: with 10 bytes loaded, position 8 and a request for 4 bytes, 2 bytes are copied
        // and position moves to 10.
        int size = Math.min(data.length - position, length);

        if (size <= 0) {
            return 0;
        }
        System.arraycopy(data, position, buf, offset, size);
        position += size;

        return size;
    }

    @Override
    public void write(byte[] buf, int offset, int length) throws TTransportException {

        synchronized (lock) {
            if (writeBuffer == null) {
                writeBuffer = new ByteArrayOutputStream();
            }
            writeBuffer.write(buf, offset, length);
        }
    }

    ByteArrayOutputStream writeBuffer;

}
