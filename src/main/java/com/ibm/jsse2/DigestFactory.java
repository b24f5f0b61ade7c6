/*
 * Supplies the running digests of the handshake transcript. create probes whether the JDK digest
 * can be cloned and returns it as it is when it can. When it cannot, create returns a CopiesDigest
 * that feeds every update to clones + 1 real digests; each clone() hands out the next copy, which
 * has seen all updates so far, and the last copy is kept for the digest's own result.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the running digests of the handshake transcript, which HandshakeHash
 * clones. A digest that cannot clone itself is replaced by one that runs the
 * given number of copies side by side and hands one out at each clone.
 */
final class DigestFactory
{
    private DigestFactory()
    {
    }

    static MessageDigest create(String algorithm, int clones) throws NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try
        {
            // The probe clone is discarded; only whether clone() throws matters.
            digest.clone();
            return digest;
        }
        catch (CloneNotSupportedException e)
        {
            // One copy more than the requested clones, so with clones 2, copies 0 and 1 are handed
            // out and copy 2 stays behind.
            MessageDigest[] copies = new MessageDigest[clones + 1];
            for (int i = 0; i < copies.length; i++)
            {
                copies[i] = MessageDigest.getInstance(algorithm);
            }
            return new CopiesDigest(algorithm, copies);
        }
    }

    private static final class CopiesDigest extends MessageDigest
    {
        private final MessageDigest[] copies;
        /**
         * The index of the next copy to hand out; copies below it belong to whoever cloned them
         * and no longer receive updates or resets from here.
         */
        private int next;

        CopiesDigest(String algorithm, MessageDigest[] copies)
        {
            super(algorithm);
            this.copies = copies;
        }

        @Override
        protected void engineUpdate(byte input)
        {
            for (int i = next; i < copies.length; i++)
            {
                copies[i].update(input);
            }
        }

        @Override
        protected void engineUpdate(byte[] input, int offset, int len)
        {
            for (int i = next; i < copies.length; i++)
            {
                copies[i].update(input, offset, len);
            }
        }

        @Override
        protected byte[] engineDigest()
        {
            // The last copy is never handed out, because clone() refuses it, so this object's own
            // result always comes from a copy that saw every update.
            return copies[copies.length - 1].digest();
        }

        @Override
        protected void engineReset()
        {
            for (int i = next; i < copies.length; i++)
            {
                copies[i].reset();
            }
        }

        @Override
        public Object clone() throws CloneNotSupportedException
        {
            // With three copies, next goes 0 and then 1; a third clone finds next at 2, equal to
            // length - 1, and throws.
            if (next >= copies.length - 1)
            {
                throw new CloneNotSupportedException("No more copies of " + getAlgorithm());
            }
            return copies[next++];
        }
    }
}
