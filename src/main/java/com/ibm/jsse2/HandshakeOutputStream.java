/*
 * Builds handshake messages into one record of type HANDSHAKE_RECORD and sends it either through a
 * socket connection or through an SSLEngineImpl, depending on which constructor was used. Only one
 * of socket and engine is set, and flush branches on which: the socket path closes the connection
 * on an IOException and rethrows, and the engine path needs the writer to be an
 * EngineRecordWriter. The put methods write integers most significant byte first and
 * length-prefixed byte arrays, flushing first when the record lacks room so an integer's bytes are
 * not split between records.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

public class HandshakeOutputStream extends OutputStream implements HandshakeOutput
{
    /**
     * Set only by the socket constructor; null means engine mode, which flush tests.
     */
    private ConnectionHandler socket;
    private SSLEngineImpl engine;
    OutputRecord writer;

    HandshakeOutputStream(
            ProtocolVersion protocolVersion, ProtocolVersion helloVersion,
            HandshakeHash handshakeHash, ConnectionHandler connection)
    {
        this.socket = connection;
        this.writer =
            new OutputRecord(SSLAlert.HANDSHAKE_RECORD);
        initRecord(protocolVersion, helloVersion, handshakeHash);
    }

    HandshakeOutputStream(ProtocolVersion protocolVersion, ProtocolVersion helloVersion,
            HandshakeHash handshakeHash, SSLEngineImpl engine)
    {
        this.engine = engine;
        // Engine mode needs an EngineRecordWriter because flush and finishEngineRecord cast writer
        // to it.
        this.writer =
            new EngineRecordWriter(SSLAlert.HANDSHAKE_RECORD, engine);
        initRecord(protocolVersion, helloVersion, handshakeHash);
    }

    /**
     * Both constructors call this only after writer exists, so versions and the handshake hash are
     * set before any byte is written.
     */
    private void initRecord(ProtocolVersion protocolVersion, ProtocolVersion helloVersion,
            HandshakeHash handshakeHash)
    {
        writer.setVersion(protocolVersion);
        writer.setHelloVersion(helloVersion);
        writer.setTransport(handshakeHash);
    }

    void finishRecord()
    {
        writer.flushPending();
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
            int count = Math.min(len, writer.remainingFragmentSpace());

            // When the record is full it is flushed and the pass repeats without moving off or
            // len.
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
        if(writer.remainingFragmentSpace() < 1)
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
        if(socket != null)
        {
            try
            {
                socket.writeRecord(writer);
            }
            catch(IOException ioe)
            {
                // The connection is closed internally before the same exception is rethrown; the
                // engine branch below has no such handling.
                socket.closeInternal(true);
                throw ioe;
            }
        } else
        {
            engine.writeRecord((EngineRecordWriter)writer);
        }
    }

    void finishEngineRecord()
    {
        // Valid only in engine mode; with assertions off, a socket-mode call fails on the cast
        // instead, since that writer is a plain OutputRecord.
        assert (socket == null);
        ((EngineRecordWriter)writer).finishEngineRecord();
    }

    public void putInt8(int value) throws IOException
    {
        if(writer.remainingFragmentSpace() < 1)
            flush();

        writer.write(value);
    }

    /**
     * Room for both bytes is checked first so the value is not split between records; value>>8 is
     * passed before value, so the high byte goes first.
     */
    public void putInt16(int value) throws IOException
    {
        if(writer.remainingFragmentSpace() < 2)
            flush();

        writer.write(value >> 8);
        writer.write(value);
    }

    public void putInt24(int value) throws IOException
    {
        if(writer.remainingFragmentSpace() < 3)
            flush();

        writer.write(value >> 16);
        writer.write(value >> 8);
        writer.write(value);
    }

    /**
     * Same pattern over four bytes, shifting by 24, 16, 8 and 0 so the most significant byte goes
     * first.
     */
    void writeInt(int value) throws IOException
    {
        if(writer.remainingFragmentSpace() < 4)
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
    public void putBytes8(byte[] value) throws IOException
    {
        if(value == null)
            putInt8(0);
        else
        {
            // Only the length prefix is kept whole; the data bytes may run over into later records
            // through write.
            putInt8(value.length);
            write(value, 0, value.length);
        }
    }

    /**
     * Writes a two-byte length followed by the bytes; null is written as
     * length zero.
     */
    public void putBytes16(byte[] value) throws IOException
    {
        if(value == null)
            putInt16(0);
        else
        {
            putInt16(value.length);
            write(value, 0, value.length);
        }
    }

    /**
     * Writes a three-byte length followed by the bytes; null is written as
     * length zero.
     */
    public void putBytes24(byte[] value) throws IOException
    {
        if(value == null)
            putInt24(0);
        else
        {
            putInt24(value.length);
            write(value, 0, value.length);
        }
    }
}
