package com.ibm.jsse2;

/**
 * The sequence number of the records written in one direction: eight bytes,
 * big-endian, counting from zero.
 */
class OutgoingFragment
{
    private long sequenceNumber;

    byte[] toByteArray()
    {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++)
        {
            bytes[i] = (byte)(sequenceNumber >>> (56 - 8 * i));
        }
        return bytes;
    }

    void increment()
    {
        sequenceNumber++;
    }
}
