package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The engine side of the record layer: records are MACed, encrypted and
 * appended to the engine's outbound bytes.
 */
final class SSLEngineImpl
{
    private final ProtocolVersion protocolVersion;
    private final OutgoingFragment writeMAC;
    private final GcmCipher writeCipher;
    final ByteArrayOutputStream outbound = new ByteArrayOutputStream();
    // set once a record that carries the Finished message is written
    boolean finishedWritten;

    SSLEngineImpl(ProtocolVersion protocolVersion, OutgoingFragment writeMAC, GcmCipher writeCipher)
    {
        this.protocolVersion = protocolVersion;
        this.writeMAC = writeMAC;
        this.writeCipher = writeCipher;
    }

    synchronized void writeRecord(EngineRecordWriter record) throws IOException
    {
        if (record.isEmpty())
        {
            return;
        }
        record.setVersion(protocolVersion);
        record.encrypt(writeMAC, writeCipher);
        if (record.finishedMessage)
        {
            finishedWritten = true;
            record.finishedMessage = false;
        }
        record.sendRecord(outbound, false, null);
    }
}
