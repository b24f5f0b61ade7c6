package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

public class SocketHandshakeOutputStream extends OutputStream
{
    private ConnectionHandler connection;
    RecordWriter writer;

    SocketHandshakeOutputStream(CipherState encrypt, CipherState mac,
            SessionKeys keys, ConnectionHandler connection)
    {
        this.writer = new RecordWriter(SSLAlert.HANDSHAKE_RECORD);
        writer.setEncryptState(encrypt);
        writer.setMacState(mac);
        writer.setSessionKeys(keys);
        this.connection = connection;
    }

    void finishRecord()
    {
        writer.finishRecord();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(byte[] buf, int off, int len) throws IOException
    {
        // fill the record up to its free space, flushing whenever it is full
        while(len > 0)
        {
            int count = Math.min(len, writer.remaining());

            if(count == 0)
            {
                flush();
                continue;
            }

            writer.write(buf, off, count);
            off += count;
            len -= count;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(int b) throws IOException
    {
        if(writer.remaining() < 1)
        {
            flush();
        }

        writer.write(b);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() throws IOException
    {
        try
        {
            connection.writeRecord(writer);
        }
        catch(IOException ioe)
        {
            connection.closeInternal(true);
            throw ioe;
        }
    }

    void writeByte(int value) throws IOException
    {
        writer.write(value);
    }

    void writeShort(int value) throws IOException
    {
        if(writer.remaining() < 2)
            flush();

        writer.write(value >> 8);
        writer.write(value);
    }

    void writeMedium(int value) throws IOException
    {
        if(writer.remaining() < 3)
            flush();

        writer.write(value >> 16);
        writer.write(value >> 8);
        writer.write(value);
    }

    void writeInt(int value) throws IOException
    {
        if(writer.remaining() < 4)
            flush();

        writer.write(value >> 24);
        writer.write(value >> 16);
        writer.write(value >> 8);
        writer.write(value);
    }

    /**
     * Writes a one-byte length followed by the bytes; null is written as
     * length zero.
     */
    void writeOpaque8(byte[] value) throws IOException
    {
        if(value == null)
            writeByte(0);
        else
        {
            writeByte(value.length);
            write(value, 0, value.length);
        }
    }

    /**
     * Writes a two-byte length followed by the bytes; null is written as
     * length zero.
     */
    public void writeOpaque16(byte[] value) throws IOException
    {
        if(value == null)
            writeShort(0);
        else
        {
            writeShort(value.length);
            write(value, 0, value.length);
        }
    }

    /**
     * Writes a three-byte length followed by the bytes; null is written as
     * length zero.
     */
    void writeOpaque24(byte[] value) throws IOException
    {
        if(value == null)
            writeMedium(0);
        else
        {
            writeMedium(value.length);
            write(value, 0, value.length);
        }
    }
}
