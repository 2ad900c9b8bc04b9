/*
 * Verifies a network challenge given as a RAND and AUTN pair using a Milenage instance, and
 * separately builds an MD5 digest response from the username and realms. authenticate loads the
 * key and OPC into Milenage on its first use after enableDefaultAuth, removes the anonymity key
 * from the received SQN and checks the MAC. It then either returns the f2, f3 and f4 outputs or,
 * when the SQN store rejects the sequence number, builds a 14-byte AUTS from the newest stored
 * SQN. SqnStore keeps 32 SqnEntry slots, each chosen by an SQN's low five bits, and is shared by
 * authenticate, clear and reset.
 */
package auth;

import codec.ByteUtil;
import crypto.HashUtil;
import app.log2.LogSink;
import logging.LoggerFactory;

public class AkaAuthenticator {
   private static final LogSink logger = LoggerFactory
         .getLogger(AkaAuthenticator.class);
   private String username;
   private String realm;
   private byte[] key;
   private byte[] opc;
   private boolean initialized = false;
   private Milenage milenage = new Milenage();
   private SqnStore sqnStore = new SqnStore();

   static LogSink getLogger() {
      return logger;
   }

   /**
    * Returns false when the lengths differ and stops at the first differing byte; both arrays must
    * be non-null.
    */
   private boolean bytesEqual(byte[] bs, byte[] bs1) {
      if (bs.length != bs1.length) {
         return false;
      }
      for (int i = 0, n = bs.length; i < n; i++) {
         if (bs[i] != bs1[i]) {
            return false;
         }
      }
      return true;
   }

   /**
    * MD5 of the username, the realm argument and the stored realm field; when setNonce is true
    * that hash is hashed again with nonce and cnonce, otherwise it is returned as is. Key, OPC and
    * SQN state play no part here.
    */
   public AuthIdentity buildResponse(String realm, String nonce,
         String cnonce, boolean setNonce) {
      String hash1 = HashUtil.md5(username + ":" + realm + ":"
            + this.realm);
      String hash2 = setNonce ? HashUtil.md5(hash1 + ":" + nonce
            + ":" + cnonce) : hash1;
      return new AuthIdentity(hash2);
   }

   /**
    * Expects rand of at least 16 bytes and autn laid out as 6 bytes of SQN XOR AK, 2 bytes of AMF
    * and 8 bytes of MAC; shorter arrays throw ArrayIndexOutOfBoundsException.
    */
   public AkaParams authenticate(byte[] rand, byte[] autn) {
      // Keys are loaded only here, so setKey and setOpc must be called before the first
      // authenticate after enableDefaultAuth; later changes have no effect until it is called
      // again. Loading also empties the SQN store.
      if (!initialized) {
         milenage.setKeys(key, opc);
         sqnStore.clear();
         initialized = true;
      }
      byte[] ak = milenage.f5(rand);

      byte[] sqnXor = new byte[6];
      for (int i = 0; i < 6; i++) {
         sqnXor[i] = autn[i];
      }

      byte[] amf = new byte[2];
      for (int i = 0; i < 2; i++) {
         amf[i] = autn[i + 6];
      }

      byte[] mac = new byte[8];
      for (int i = 0; i < 8; i++) {
         mac[i] = autn[i + 6 + 2];
      }

      // XOR with the f5 anonymity key recovers the plain SQN, which both the MAC check and the
      // store use.
      byte[] sqn = new byte[6];
      for (int i = 0; i < 6; i++)
         sqn[i] = (byte) (sqnXor[i] ^ ak[i]);

      byte[] xmac;
      xmac = milenage.f1(rand, sqn, amf);
      // A MAC mismatch throws before the store is consulted, so a bad challenge never changes SQN
      // state.
      if (!bytesEqual(mac, xmac)) {
         logger.logDebug("failed MAC and XMAC verfiy");
         throw new java.lang.SecurityException(
               "failed MAC and XMAC verfiy");
      }

      // An accepted SQN yields the f2, f3 and f4 outputs, all derived from the same rand.
      if (sqnStore.tryAccept(sqnStore, new SqnEntry(sqn))) {
         return AkaParams.fromKeys(milenage.f2(rand),
               milenage.f3(rand), milenage.f4(rand));
      }

      logger.logDebug("invalid SQN. do resync");
      // On rejection the newest stored SQN (highest high part, then highest low part) is reported
      // back; a freshly cleared store gives slot 0's entry.
      byte[] sqnLastUsed = sqnStore.getLatest(sqnStore)
            .getSqnBytes();
      // The received AMF is reused for the resync MAC, and f5star supplies a separate anonymity
      // key that masks the reported SQN.
      byte[] mac1 = milenage.f1star(rand, sqnLastUsed, amf);
      byte[] ak1 = milenage.f5star(rand);

      // AUTS is 6 bytes of masked SQN followed by the 8-byte resync MAC at offset 6.
      byte[] auts = new byte[14];
      for (int i = 0; i < 6; i++) {
         auts[i] = (byte) (sqnLastUsed[i] ^ ak1[i]);
      }
      System.arraycopy(mac1, 0, auts, 6, 8);
      return AkaParams.fromAuts(auts);
   }

   /**
    * Arms the default (AKA) authentication: the next authenticate loads the key and OPC set by
    * then and starts from an empty SQN store.
    */
   public void enableDefaultAuth() {
      initialized = false;
   }

   /**
    * Refills the store with fresh entries without reloading keys; the store ends up as it does
    * after clear.
    */
   public void reset() {
      SqnStore.resetStore(sqnStore);
   }

   public byte[] getKey() {
      return key;
   }

   public byte[] getOpc() {
      return opc;
   }

   public String getRealm() {
      return realm;
   }

   public void setKey(byte[] key) {
      this.key = key;
   }

   public void setOpc(byte[] opc) {
      this.opc = opc;
   }

   public void setRealm(String realm) {
      this.realm = realm;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   /**
    * Holds one 6-byte SQN and its parsed parts; the no-argument constructor yields all-zero parts,
    * which compare lowest.
    */
   private static class SqnEntry {
      private byte[] sqnBytes = new byte[6];
      private long seqHigh;
      private long seqLow;
      private int index;

      SqnEntry () {
         for (int i = 0; i < 6; i++) {
            this.sqnBytes [i] = 0;
         }
         this.seqHigh = 0;
         this.seqLow = 0;
         this.index = 0;
      }

      SqnEntry(byte[] seq) {
         // Copies exactly 6 bytes, so extra bytes in seq are ignored and a shorter array throws.
         System.arraycopy(seq, 0, sqnBytes, 0, sqnBytes.length);
         this.parse();
      }

      /**
       * Reads a byte as 0 to 255, for example byte -1 gives 255, so the shifts in parse do not
       * spread sign bits.
       */
      private long unsigned(int i) {
         long val = sqnBytes[i];
         return val < 0 ? val + 256 : val;
      }

      // splits the 48-bit SQN into a 19-bit high part, a 24-bit low part
      // and a 5-bit index
      void parse() {
         // For bytes 00 00 00 00 00 21, seqHigh is 0, seqLow is 0x21 >> 5 = 1 and index is 0x21 &
         // 0x1f = 1.
         this.seqHigh = unsigned(0) << 11 | unsigned(1) << 3
               | unsigned(2) >> 5;
         this.seqLow = (unsigned(2) & 0x1f) << 19 | unsigned(3) << 11
               | unsigned(4) << 3 | unsigned(5) >> 5;
         this.index = (int) (unsigned(5) & 0x1f);
      }

      byte[] getSqnBytes() {
         return sqnBytes;
      }

      int getIndex() {
         return index;
      }

      long getSeqHigh() {
         return seqHigh;
      }

      long getSeqLow() {
         return seqLow;
      }

      @Override
      public String toString() {
         return new String(ByteUtil.encodeBase64(sqnBytes));
      }

   }

   /**
    * One slot per 5-bit index value; slot i holds the newest accepted SQN whose index is i. Slots
    * stay null until clear or initEntries fills them.
    */
   private static class SqnStore {
      private SqnEntry[] entries = new SqnEntry[32];

      static void resetStore(SqnStore store) {
         store.initEntries();
      }

      static SqnEntry getLatest(SqnStore store) {
         return store.latestEntry();
      }

      static boolean tryAccept(SqnStore store, SqnEntry sqnEntry) {
         return store.acceptIfNewer(sqnEntry);
      }

      private void initEntries() {
         for (int i = 0; i < 32; i++) {
            this.entries [i] = new SqnEntry ();
         }
      }

      /**
       * Compares the high part first and then the low part, ignoring index; the strict comparison
       * keeps the lowest slot on ties, so an all-zero store returns 0.
       */
      private int indexOfMaxSqn() {
         long seqM = 0, seqL = 0;
         int index = 0;
         for (int i = 0; i < 32; i++) {
            long sqnH = entries[i].getSeqHigh();
            long sqnL = entries[i].getSeqLow();
            if ((sqnH > seqM) || (sqnH == seqM && sqnL > seqL)) {
               seqM = sqnH;
               seqL = sqnL;
               index = i;
            }
         }
         return index;
      }

      private SqnEntry latestEntry() {
        return entries[indexOfMaxSqn()];
      }

      private void logUpdate(int index) {
         logger.logInfo ("update SQN["
               + index + "]=[" + entries[index] + "]");
      }

      /**
       * Refuses when the new high part exceeds the high part of the entry picked by indexOfMaxSqn;
       * otherwise replaces the slot named by the SQN's index only if the new SQN is strictly
       * greater there, so a repeated SQN is refused.
       */
      private boolean acceptIfNewer(SqnEntry sqnEntry) {
         int i = sqnEntry.getIndex();
         long sqnH = sqnEntry.getSeqHigh();
         long sqnL = sqnEntry.getSeqLow();

         int imax = indexOfMaxSqn();

         if (sqnH > entries[imax].getSeqHigh()) {
            return false;
         }

         long nowH = entries[i].getSeqHigh();
         long nowL = entries[i].getSeqLow();

         if ((sqnH > nowH) || (sqnH == nowH && sqnL > nowL)) {
            this.entries[i] = sqnEntry;
            logUpdate (i);
            return true;
         }
         return false;
      }

      void clear() {
         for (int i = 0; i < 32; i++) {
            entries[i] = new SqnEntry();
         }
      }
   }
}
