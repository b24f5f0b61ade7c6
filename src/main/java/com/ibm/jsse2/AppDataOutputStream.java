/*
 * Sends application bytes to the connection as records of type 23, reusing one OutputRecord for
 * every write. Each write checks the connection, cuts the data to the record's free space and
 * hands the record to the connection, repeating until all bytes are passed on; close goes straight
 * to the connection.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

// Application data output stream

class AppDataOutputStream extends OutputStream
{
    private ConnectionHandler connection;
    OutputRecord writer;
    /**
     * Scratch buffer for write(int), used only while this stream's lock is held.
     */
    private final byte[] oneByte = new byte[1];

    AppDataOutputStream(ConnectionHandler connection)
    {
        // 23 is the application data record type
        this.writer = new OutputRecord((byte) 23);
        this.connection = connection;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public synchronized void write(final byte[] buf, int off, int len)
            throws IOException
    {
        // This check is outside the try, so its exception reaches the caller directly, while
        // failures inside the loop go to handleException.
        connection.checkWrite();
        try
        {
            // A do-while, so even a zero-length write hands one record to writeRecord.
            do
            {
                // Each pass copies at most the record's free space; with 5 bytes free and len 12,
                // 5 bytes go into this record and the other 7 go into later passes.
                int count = Math.min(len, writer.remainingFragmentSpace());
                if(count > 0)
                {
                    writer.write(buf, off, count);
                    off += count;
                    len -= count;
                }
                connection.writeRecord(writer);
                connection.checkWrite();
            }
            while(len > 0);
        }
        catch(Exception e)
        {
            connection.handleException(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public synchronized void write(int b) throws IOException
    {
        oneByte[0] = (byte)b;
        write(oneByte, 0, 1);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.OutputStream#close()
     */
    @Override
    public synchronized void close() throws IOException
    {
        connection.closeConnection();
    }
}
