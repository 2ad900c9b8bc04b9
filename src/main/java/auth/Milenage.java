/*
 * Derives MACs, a response and keys from a 16-byte rand using one shared AES instance. setKeys
 * must run first: it keys the cipher and derives OPC as AES(OP) XOR OP, which every function mixes
 * into its input and output. f2 through f5star encrypt rand XOR OPC, XOR the result with OPC,
 * rotate it by a fixed number of bytes, flip a constant in the last byte and encrypt again,
 * differing only in rotation, constant and which bytes they keep. f1 and f1star mix SQN and AMF in
 * instead. All methods are synchronized because they share the cipher.
 */
package auth;

import app.log2.LogSink;
import logging.LoggerFactory;

public class Milenage {
   private static final LogSink logger =
         LoggerFactory.getLogger(Milenage.class);
   private byte[] key;
   private byte[] opc;
   private AesCipher aes = new AesCipher();

   /**
    * Keys the shared cipher as a side effect that every later function relies on; op must have at
    * least 16 bytes.
    */
   private synchronized byte[] computeOpc(byte[] key, byte[] op) {
      aes.setKey(key);
      byte[] opc = aes.encrypt(op);
      for (int i = 0; i < 16; i++)
         opc[i] ^= op[i];
      return opc;
   }

   /**
    * Builds SQN, AMF, SQN, AMF in 16 bytes, XORs it with OPC, rotates by 8 bytes, XORs in the
    * encrypted rand XOR OPC, encrypts and XORs OPC again; the first 8 bytes are the MAC that
    * authenticate compares.
    */
   public synchronized byte[] f1(byte[] rand, byte[] sqn, byte[] amf) {
      byte[] b1 = new byte[16], b2 = new byte[16],
             b3 = new byte[16];
      for (int i = 0; i < 16; i++) {
         b1[i] = (byte) (rand[i] ^ opc[i]);
      }
      b3 = aes.encrypt(b1);
      for (int i = 0; i < 6; i++) {
         b2[i] = sqn[i];
      }
      for (int i = 0; i < 6; i++) {
         b2[i + 8] = sqn[i];
      }
      for (int i = 0; i < 2; i++) {
         b2[i + 6] = amf[i];
      }
      for (int i = 0; i < 2; i++) {
         b2[i + 14] = amf[i];
      }
      for (int i = 0; i < 16; i++)
         b1[(i + 8) % 16] = (byte) (b2[i] ^ opc[i]);
      for (int i = 0; i < 16; i++)
         b1[i] ^= b3[i];
      b3 = aes.encrypt(b1);
      for (int i = 0; i < 16; i++)
         b3[i] ^= opc[i];
      byte[] mac = new byte[8];
      for (int i = 0; i < 8; i++) {
         mac[i] = b3[i];
      }
      return mac;
   }

   /**
    * Same computation as f1, but the last 8 output bytes are kept, giving the resync MAC placed in
    * AUTS.
    */
   public synchronized byte[] f1star(byte[] rand, byte[] sqn, byte[] amf) {
      byte[] b1 = new byte[16], b2 = new byte[16],
            b3 = new byte[16];
      for (int i = 0; i < 16; i++) {
         b1[i] = (byte) (rand[i] ^ opc[i]);
      }
      b3 = aes.encrypt(b1);
      for (int i = 0; i < 6; i++) {
         b2[i] = sqn[i];
      }
      for (int i = 0; i < 6; i++) {
         b2[i + 8] = sqn[i];
      }
      for (int i = 0; i < 2; i++) {
         b2[i + 6] = amf[i];
      }
      for (int i = 0; i < 2; i++) {
         b2[i + 14] = amf[i];
      }
      for (int i = 0; i < 16; i++)
         b1[(i + 8) % 16] = (byte) (b2[i] ^ opc[i]);
      for (int i = 0; i < 16; i++)
         b1[i] ^= b3[i];
      b3 = aes.encrypt(b1);
      for (int i = 0; i < 16; i++)
         b3[i] ^= opc[i];
      byte[] mac = new byte[8];
      for (int i = 0; i < 8; i++) {
         mac[i] = b3[i + 8];
      }
      return mac;
   }

   /**
    * No rotation and constant 1 in the last byte; returns output bytes 8 to 15. f5 computes the
    * same block and keeps bytes 0 to 5 instead.
    */
   public synchronized byte[] f2(byte[] rand) {
      byte[] b1 = new byte[16], b2 = new byte[16];
      for (int i = 0; i < 16; i++) {
         b2[i] = (byte) (rand[i] ^ opc[i]);
      }
      b1 = aes.encrypt(b2);
      for (int i = 0; i < 16; i++)
         b1[i] = (byte) (b1[i] ^ opc[i]);
      b1[15] ^= 1;
      b1 = aes.encrypt(b1);
      for (int i = 0; i < 16; i++)
         b1[i] ^= opc[i];
      byte[] res = new byte[8];
      for (int i = 0; i < 8; i++) {
         res[i] = b1[i + 8];
      }
      return res;
   }

   public synchronized byte[] f3(byte[] rand) {
      byte[] b1 = new byte[16], b2 = new byte[16];
      for (int i = 0; i < 16; i++) {
         b2[i] = (byte) (rand[i] ^ opc[i]);
      }
      b1 = aes.encrypt(b2);
      // Index (i + 12) % 16 rotates by 4 bytes, for example b1[4] lands in b2[0]; constant 2 is
      // then flipped into the last byte.
      for (int i = 0; i < 16; i++)
         b2[(i + 12) % 16] = (byte) (b1[i] ^ opc[i]);
      b2[15] ^= 2;
      b1 = aes.encrypt(b2);
      for (int i = 0; i < 16; i++)
         b1[i] ^= opc[i];
      byte[] ck = new byte[16];
      for (int i = 0; i < 16; i++) {
         ck[i] = b1[i];
      }
      return ck;
   }

   public synchronized byte[] f4(byte[] rand) {
      byte[] b1 = new byte[16], b2 = new byte[16];
      for (int i = 0; i < 16; i++) {
         b2[i] = (byte) (rand[i] ^ opc[i]);
      }
      b1 = aes.encrypt(b2);
      // Rotates by 8 bytes and flips constant 4; all 16 output bytes are returned.
      for (int i = 0; i < 16; i++)
         b2[(i + 8) % 16] = (byte) (b1[i] ^ opc[i]);
      b2[15] ^= 4;
      b1 = aes.encrypt(b2);
      for (int i = 0; i < 16; i++)
         b1[i] ^= opc[i];
      byte[] ck = new byte[16];
      for (int i = 0; i < 16; i++) {
         ck[i] = b1[i];
      }
      return ck;
   }

   /**
    * Same block as f2; the first 6 bytes are the anonymity key that authenticate XORs off the
    * received SQN.
    */
   public synchronized byte[] f5(byte[] rand) {
      byte[] b1 = new byte[16], b2 = new byte[16];
      for (int i = 0; i < 16; i++) {
         b2[i] = (byte) (rand[i] ^ opc[i]);
      }
      b1 = aes.encrypt(b2);
      for (int i = 0; i < 16; i++)
         b1[i] = (byte) (b1[i] ^ opc[i]);
      b1[15] ^= 1;
      b1 = aes.encrypt(b1);
      for (int i = 0; i < 16; i++)
         b1[i] ^= opc[i];
      byte[] ak = new byte[6];
      for (int i = 0; i < 6; i++) {
         ak[i] = b1[i];
      }
      return ak;
   }

   public synchronized byte[] f5star(byte[] rand) {
      byte[] b1 = new byte[16], b2 = new byte[16];
      for (int i = 0; i < 16; i++) {
         b2[i] = (byte) (rand[i] ^ opc[i]);
      }
      b1 = aes.encrypt(b2);
      // Index (i + 4) % 16 rotates by 12 bytes, for example b1[12] lands in b2[0]; constant 8 is
      // then flipped into the last byte.
      for (int i = 0; i < 16; i++)
         b2[(i + 4) % 16] = (byte) (b1[i] ^ opc[i]);
      b2[15] ^= 8;
      b1 = aes.encrypt(b2);
      for (int i = 0; i < 16; i++)
         b1[i] ^= opc[i];
      byte[] ak = new byte[6];
      for (int i = 0; i < 6; i++) {
         ak[i] = b1[i];
      }
      return ak;
   }

   /**
    * The cipher is keyed inside computeOpc, so this single call is all that must precede any f
    * function.
    */
   public synchronized void setKeys(byte[] key, byte[] op) {
      this.key = key;
      this.opc = computeOpc(key, op);
   }
}
