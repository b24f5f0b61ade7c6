/*
 * Buffers one outgoing TLS record at a time in a byte array whose first 256 bytes are left free, a
 * five-byte header slot at 256 and payload from 261, so an empty record has count 261. Callers
 * write payload through the inherited stream methods, may encrypt it in place with encrypt, then
 * call sendRecord, which fills the header, writes the bytes and restores the empty layout.
 * Handshake records feed their plaintext to the attached HandshakeHash through flushPending, or
 * just before encryption. The first ClientHello can be rewritten in SSLv2 hello form starting at
 * offset 0, and records can be held and later sent in front of a following one.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class OutputRecord extends ByteArrayOutputStream implements RecordOutput {
   private ProtocolVersion helloVersion;
   private final byte contentType;
   /**
    * Hash fed with handshake payload bytes; it is set only through setTransport and is used
    * without a null check.
    */
   private HandshakeHash transport;
   /**
    * Start of the record header: 256 normally, 0 after the SSLv2 rewrite or after held records are
    * put in front.
    */
   private int headerOffset;
   /**
    * Index of the first buffered byte not yet fed to the hash; it starts at the payload offset
    * 261.
    */
   private int flushPos;
   /**
    * Stays true until the first non-empty record is sent, so the SSLv2 rewrite can happen at most
    * once per instance.
    */
   private boolean firstWrite;
   ProtocolVersion version;
   static final Debug debug;
   /**
    * Indexed by a suite low byte 0 to 10; -1 means writeCipherSuite adds no second entry.
    */
   private static int[] mappedHigh;
   private static int[] mappedLow;
   private static final String[] strings;

   OutputRecord(byte type, int size) {
      super(size);
      this.version = ProtocolVersion.DEFAULT;
      this.helloVersion = ProtocolVersion.DEFAULT_HELLO;
      this.firstWrite = true;
      // Starting at 261 skips the reserved space and the header slot, so inherited write calls
      // land at the payload offset.
      this.count = 261;
      this.contentType = type;
      this.flushPos = this.count;
      this.headerOffset = 256;
   }

   OutputRecord(byte type) {
      this(type, defaultBufferSize(type));
   }

   private static int defaultBufferSize(byte type) {
      // Change cipher spec and alert records get a 539-byte buffer; every other type gets 16921.
      return type != SSLAlert.CHANGE_CIPHER_SPEC_RECORD && type != SSLAlert.ALERT_RECORD ? 16921 : 539;
   }

   synchronized void setVersion(ProtocolVersion newVersion) {
      this.version = newVersion;
   }

   synchronized void setHelloVersion(ProtocolVersion newVersion) {
      this.helloVersion = newVersion;
   }

   @Override
   public synchronized void reset() {
      super.reset();
      // super.reset sets count to 0, so the payload offset must be restored here or isEmpty and
      // sendRecord would see a non-empty record.
      this.count = 261;
      this.flushPos = this.count;
      this.headerOffset = 256;
   }

   void setTransport(HandshakeHash hashes) {
      assert this.contentType == SSLAlert.HANDSHAKE_RECORD;

      this.transport = hashes;
   }

   void flushPending() {
      // For example flushPos 261 and count 300 hash 39 bytes; when nothing is new, the hash is not
      // touched.
      int length = this.count - this.flushPos;
      if (length > 0) {
         this.updateHashes(this.buf, this.flushPos, length);
         this.flushPos = this.count;
      }

   }

   private void updateHashes(byte[] data, int offset, int length) {
      if (debug != null && Debug.isOn(strings[4])) {
         try {
            HexDumpEncoder encoder = new HexDumpEncoder();
            System.out.println(strings[3] + length);
            ByteArrayOutputStream dump = new ByteArrayOutputStream();
            encoder.encodeBuffer(new ByteArrayInputStream(data, this.flushPos, length), dump);
            System.out.println(dump.toString(strings[5]));
         } catch (IOException e) {
         }
      }

      // Reads from flushPos and moves it to count, so bytes are never hashed twice.
      this.transport.update(data, this.flushPos, length);
      this.flushPos = this.count;
   }

   boolean isEmpty() {
      return this.count == 261;
   }

   boolean matchesHandshakeType(byte type) {
      // Offset 262 is the second payload byte, so at least two payload bytes must be present.
      return this.count > 262 && this.contentType == SSLAlert.ALERT_RECORD && this.buf[262] == type;
   }

   void encrypt(OutgoingFragment fragment, GcmCipher cipher) throws IOException {
      if (this.contentType == SSLAlert.HANDSHAKE_RECORD) {
         // Hashing before the trailer is added and the data encrypted keeps the hash limited to
         // plaintext.
         this.flushPending();
      }

      int offset;
      if (fragment instanceof CompressibleFragment) {
         CompressibleFragment compressible = (CompressibleFragment)fragment;
         if (compressible.trailerLength() != 0) {
            // The trailer covers the payload from 261 to count, and write appends it, advancing
            // count.
            byte[] trailer = compressible.computeTrailer(this.contentType, this.buf, 261, this.count - 261, false);
            this.write(trailer);
         }
      }

      if (!cipher.isClosed()) {
         // the cipher itself puts the explicit IV or nonce in front of the fragment data
         this.headerOffset = 256;

         offset = 261;
         if (!cipher.isAeadMode()) {
            offset = this.headerOffset + 5;
         }

         // The cipher works in place; for example 100 payload bytes that encrypt to 128 leave
         // count at 389.
         this.count = offset + cipher.encryptArray(this.buf, offset, this.count - offset, this.contentType);
      }

   }

   final int remainingFragmentSpace() {
      // For example count 1261 holds 1000 payload bytes, leaving 15384.
      return 16384 - (this.count - 261);
   }

   private void ensureCapacity(int capacity) {
      if (capacity > this.buf.length) {
         this.buf = Arrays.copyOf(this.buf, capacity);
      }

   }

   final byte getContentType() {
      return this.contentType;
   }

   void sendRecord(OutputStream out, boolean holdRecord, ByteArrayOutputStream heldRecords) throws IOException {
      if (this.count != 261) {
         // For example count 361 with headerOffset 256 gives a length of 100, stored as bytes 0
         // and 100.
         int length = this.count - this.headerOffset - 5;
         if (length < 0) {
            throw new SSLException(strings[10] + length);
         }

         if (debug != null && (Debug.isOn(strings[6]) || Debug.isOn(strings[9]))) {
            if (debug != null && Debug.isOn(strings[7]) || this.getContentType() == SSLAlert.CHANGE_CIPHER_SPEC_RECORD) {
               System.out.println(Thread.currentThread().getName() + strings[11] + this.version + " " + ContentTypeNames.nameOf(this.getContentType()) + strings[12] + length);
            }
         }

         // The normal five-byte header is written unless this is the first write and the buffered
         // message qualifies for the SSLv2 form.
         if (!this.firstWrite || !this.isInitialClientHello()) {
            // five byte record header: type, major, minor, length
            this.buf[this.headerOffset + 0] = this.contentType;
            this.buf[this.headerOffset + 1] = this.version.major;
            this.buf[this.headerOffset + 2] = this.version.minor;
            this.buf[this.headerOffset + 3] = (byte)(length >> 8);
            this.buf[this.headerOffset + 4] = (byte)length;
         } else {
            // Skips the four-byte handshake header at 261 to 264, so body starts at the message
            // body.
            byte[] body = new byte[length - 4];
            System.arraycopy(this.buf, 265, body, 0, body.length);
            this.headerOffset = 0;
            this.writeV2ClientHello(body);
            // The hash is restarted and fed the rewritten message from offset 2, leaving out its
            // two-byte length field.
            this.transport.reset();
            this.flushPos = 2;
            this.flushPending();
            if (debug != null && Debug.isOn(strings[8])) {
               System.out.println(Thread.currentThread().getName() + strings[13] + (this.count - 2));
            }
         }

         this.firstWrite = false;
         int prefixLength = 0;
         if (holdRecord) {
            // A held record keeps its header and is only appended to heldRecords, not written to
            // out.
            this.writeRecordBytes(heldRecords, this.buf, this.headerOffset, this.count - this.headerOffset, 0);
         } else {
            if (heldRecords != null && heldRecords.size() > 0) {
               // send previously held records in front of this one
               int size = heldRecords.size();
               // For example 50 held bytes, headerOffset 256 and count 361 give 155: this record
               // moves to 50 and the held bytes fill 0 to 49.
               int newCount = this.count + size - this.headerOffset;
               this.ensureCapacity(newCount);
               System.arraycopy(this.buf, this.headerOffset, this.buf, size, this.count - this.headerOffset);
               System.arraycopy(heldRecords.toByteArray(), 0, this.buf, 0, size);
               this.count = newCount;
               this.headerOffset = 0;
               heldRecords.reset();
               prefixLength = size;
            }

            // prefixLength only trims the debug dump; all bytes, held ones included, are written.
            this.writeRecordBytes(out, this.buf, this.headerOffset, this.count - this.headerOffset, prefixLength);
         }

         // Restores the empty layout so the next record starts at 261 with headerOffset 256.
         this.reset();
      }
   }

   void writeRecordBytes(OutputStream out, byte[] data, int offset, int length, int skip) throws IOException {
      out.write(data, offset, length);
      out.flush();
      // The hex dump leaves out the first skip bytes even though all length bytes were written.
      if (debug != null && Debug.isOn(strings[2])) {
         try {
            HexDumpEncoder encoder = new HexDumpEncoder();
            System.out.println(strings[0] + (length - skip));
            ByteArrayOutputStream dump = new ByteArrayOutputStream();
            encoder.encodeBuffer(new ByteArrayInputStream(data, offset + skip, length - skip), dump);
            System.out.println(dump.toString(strings[1]));
         } catch (IOException e) {
         }
      }

   }

   private boolean isInitialClientHello() {
      // Offset 299 is body offset 34, the length byte writeV2ClientHello skips before the suites,
      // so only a zero there qualifies.
      return this.firstWrite && this.helloVersion == ProtocolVersion.SSL20Hello && this.contentType == SSLAlert.HANDSHAKE_RECORD && this.buf[261] == HandshakeMessage.TYPE_CLIENT_HELLO && this.buf[299] == 0;
   }

   // Rewrites the buffered ClientHello body in the SSLv2 hello format.
   private void writeV2ClientHello(byte[] body) throws SSLException {
      int sessionIdPos = 34;
      // The suite list length follows the variable field whose length is at body offset 34.
      int suitesPos = sessionIdPos + 1 + body[sessionIdPos];
      int suiteCount = ((body[suitesPos] & 255) << 8) + (body[suitesPos + 1] & 255);
      int readPos = suitesPos + 2;
      // The two-byte length counts bytes, and each suite takes two, so 4 gives 2 suites.
      suiteCount /= 2;
      int specsLength = 0;
      // The suite entries start after the 11-byte header filled in below.
      this.count = 11;

      for(int i = 0; i < suiteCount; ++i) {
         specsLength += this.writeCipherSuite(body[readPos++], body[readPos++]);
      }

      this.buf[2] = 1;
      this.buf[3] = body[0];
      this.buf[4] = body[1];
      this.buf[5] = (byte)(specsLength >>> 8);
      this.buf[6] = (byte)specsLength;
      this.buf[7] = 0;
      this.buf[8] = 0;
      this.buf[9] = 0;
      this.buf[10] = 32;
      // Copies the 32 bytes at body offsets 2 to 33 after the suite entries.
      System.arraycopy(body, 2, this.buf, this.count, 32);
      this.count += 32;
      // The length excludes its own two bytes; for example 11 + 9 + 32 = 52 stores 50 with the
      // high bit set, giving bytes 0x80 and 50.
      this.count -= 2;
      this.buf[0] = (byte)(this.count >>> 8);
      this.buf[0] |= 128;
      this.buf[1] = (byte)this.count;
      this.count += 2;
   }

   private int writeCipherSuite(byte high, byte low) {
      this.buf[this.count++] = 0;
      this.buf[this.count++] = high;
      this.buf[this.count++] = low;
      // Each suite gives a three-byte entry; a high byte of 0, a low byte of 10 or less and a
      // mapped table entry add a second three-byte entry, returning 6 instead of 3.
      if (high == 0 && (low & 255) <= 10 && mappedHigh[low] != -1) {
         this.buf[this.count++] = (byte)mappedHigh[low];
         this.buf[this.count++] = 0;
         this.buf[this.count++] = (byte)mappedLow[low];
         return 6;
      } else {
         return 3;
      }
   }

   // Decodes the string table and the debug name.
   static {
      // Fills all fourteen strings slots in order, then creates debug and the suite mapping
      // tables.
      String[] decoded = new String[14];
      int slot = 0;
      String encoded = "";
      int step = -1;

      outer:
      while(true) {
         int current = step;
         char[] chars = encoded.toCharArray();
         int pos = 0;

         while(pos < chars.length) {
            int key;
            // Each char is XORed with a key that cycles through five values by position.
            switch(pos % 5) {
            case 0:
               key = 21;
               break;
            case 1:
               key = 93;
               break;
            case 2:
               key = 25;
               break;
            case 3:
               key = 123;
               break;
            default:
               key = 62;
            }

            chars[pos] = (char)(chars[pos] ^ key);
            ++pos;
         }

         String value = (new String(chars)).intern();
         // step starts at -1, so the default branch fills slot 0, and each case fills the next
         // slot until case 12 fills slot 13 and ends the loop.
         switch(current) {
         case 0:
            decoded[slot] = value;
            slot = 2;
            encoded = "";
            step = 1;
            break;
         case 1:
            decoded[slot] = value;
            slot = 3;
            encoded = "";
            step = 2;
            break;
         case 2:
            decoded[slot] = value;
            slot = 4;
            encoded = "";
            step = 3;
            break;
         case 3:
            decoded[slot] = value;
            slot = 5;
            encoded = "";
            step = 4;
            break;
         case 4:
            decoded[slot] = value;
            slot = 6;
            encoded = "";
            step = 5;
            break;
         case 5:
            decoded[slot] = value;
            slot = 7;
            encoded = "";
            step = 6;
            break;
         case 6:
            decoded[slot] = value;
            slot = 8;
            encoded = "";
            step = 7;
            break;
         case 7:
            decoded[slot] = value;
            slot = 9;
            encoded = "";
            step = 8;
            break;
         case 8:
            decoded[slot] = value;
            slot = 10;
            encoded = "";
            step = 9;
            break;
         case 9:
            decoded[slot] = value;
            slot = 11;
            encoded = "";
            step = 10;
            break;
         case 10:
            decoded[slot] = value;
            slot = 12;
            encoded = "";
            step = 11;
            break;
         case 11:
            decoded[slot] = value;
            slot = 13;
            encoded = "";
            step = 12;
            break;
         case 12:
            decoded[slot] = value;
            strings = decoded;
            char[] nameChars = "".toCharArray();
            int namePos = 0;

            while(namePos < nameChars.length) {
               int key;
               switch(namePos % 5) {
               case 0:
                  key = 21;
                  break;
               case 1:
                  key = 93;
                  break;
               case 2:
                  key = 25;
                  break;
               case 3:
                  key = 123;
                  break;
               default:
                  key = 62;
               }

               nameChars[namePos] = (char)(nameChars[namePos] ^ key);
               ++namePos;
            }

            String name = (new String(nameChars)).intern();
            // debug may be null, so every debug output in this class checks it first.
            debug = Debug.getInstance(name);
            mappedHigh = new int[]{-1, -1, -1, 2, 1, -1, 4, 5, -1, 6, 7};
            mappedLow = new int[]{-1, -1, -1, 128, 128, -1, 128, 128, -1, 64, 192};
            break outer;
         default:
            decoded[slot] = value;
            slot = 1;
            encoded = "";
            step = 0;
         }
      }
   }
}
