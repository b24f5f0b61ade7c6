package com.ibm.jsse2;

/**
 * The OutputRecord of an SSLEngineImpl.
 */
final class EngineRecordWriter extends OutputRecord
{
    // set when the record carries the Finished message
    boolean finishedMessage;

    EngineRecordWriter(byte type, SSLEngineImpl engine)
    {
        super(type);
    }

    void finishEngineRecord()
    {
        finishedMessage = true;
    }
}
