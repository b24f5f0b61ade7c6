package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLException;

/**
 * The socket side of the record layer: records are MACed, encrypted and sent
 * on a connected socket. A ChangeCipherSpec record is held back and goes out
 * together with the next record. Once the connection is closed or has failed,
 * its state is STATUS_ERROR and writes are refused with the failure.
 */
final class ConnectionHandler extends OperationStatus
{
    private final Socket socket;
    private final OutputStream output;
    private final ProtocolVersion protocolVersion;
    private final OutgoingFragment writeMAC;
    private final GcmCipher writeCipher;
    private final ByteArrayOutputStream heldRecords = new ByteArrayOutputStream();

    ConnectionHandler(Socket socket, ProtocolVersion protocolVersion, OutgoingFragment writeMAC,
            GcmCipher writeCipher) throws IOException
    {
        this.socket = socket;
        this.output = socket.getOutputStream();
        this.protocolVersion = protocolVersion;
        this.writeMAC = writeMAC;
        this.writeCipher = writeCipher;
    }

    synchronized void writeRecord(OutputRecord record) throws IOException
    {
        checkWrite();
        if (record.isEmpty())
        {
            return;
        }
        record.setVersion(protocolVersion);
        record.encrypt(writeMAC, writeCipher);
        boolean hold = record.getContentType() == SSLAlert.CHANGE_CIPHER_SPEC_RECORD;
        record.sendRecord(output, hold, heldRecords);
    }

    void checkWrite() throws IOException
    {
        if (state == STATUS_ERROR)
        {
            throw failure;
        }
    }

    synchronized void handleException(Exception e) throws IOException
    {
        IOException ioe = e instanceof IOException ? (IOException)e : new SSLException(e.toString(), e);
        if (failure == null)
        {
            failure = ioe;
        }
        closeInternal(false);
        throw ioe;
    }

    void closeConnection() throws IOException
    {
        closeInternal(true);
    }

    synchronized void closeInternal(boolean sendAlert)
    {
        if (state == STATUS_ERROR)
        {
            return;
        }
        if (sendAlert)
        {
            try
            {
                OutputRecord alert = new OutputRecord(SSLAlert.ALERT_RECORD);
                alert.write(SSLAlert.WARNING_LEVEL);
                alert.write(SSLAlert.CLOSE_NOTIFY);
                writeRecord(alert);
            }
            catch (IOException e)
            {
                // the connection goes down all the same
            }
        }
        state = STATUS_ERROR;
        if (failure == null)
        {
            failure = new SocketException("Connection closed");
        }
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }
}
