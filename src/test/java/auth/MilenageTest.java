package auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import codec.ByteUtil;
import org.junit.Test;

/** 3GPP TS 35.208 test set 1. */
public class MilenageTest {

    private static byte[] hex(String s) {
        return ByteUtil.decodeHex(s.getBytes());
    }

    private static final byte[] K = hex("465b5ce8b199b49faa5f0a2ee238a6bc");
    private static final byte[] OP = hex("cdc202d5123e20f62b6d676ac72cb318");
    private static final byte[] RAND = hex("23553cbe9637a89d218ae64dae47bf35");
    private static final byte[] SQN = hex("ff9bb4d0b607");
    private static final byte[] AMF = hex("b9b9");

    @Test
    public void functionsMatchTestSet1() {
        Milenage m = new Milenage();
        m.setKeys(K, OP);
        assertArrayEquals(hex("4a9ffac354dfafb3"), m.f1(RAND, SQN, AMF));
        assertArrayEquals(hex("01cfaf9ec4e871e9"), m.f1star(RAND, SQN, AMF));
        assertArrayEquals(hex("a54211d5e3ba50bf"), m.f2(RAND));
        assertArrayEquals(hex("b40ba9a3c58b2a05bbf0d987b21bf8cb"), m.f3(RAND));
        assertArrayEquals(hex("f769bcd751044604127672711c6d3441"), m.f4(RAND));
        assertArrayEquals(hex("aa689c648370"), m.f5(RAND));
        assertArrayEquals(hex("451e8beca43b"), m.f5star(RAND));
    }

    /**
     * AUTN = SQN xor AK || AMF || MAC-A. A fresh store takes no SQN ahead of it and asks for
     * resynchronisation; a fresh SQN gives RES, CK and IK; a replayed one asks again.
     */
    @Test
    public void authenticatorChecksAutnAndSequence() {
        AkaAuthenticator aka = new AkaAuthenticator();
        aka.setKey(K);
        aka.setOpc(OP);

        AkaParams resync = aka.authenticate(RAND, hex("55f328b43577b9b94a9ffac354dfafb3"));
        assertEquals(2, resync.getType());
        assertArrayEquals(hex("451e8beca43bc6870b2e986ba631"), resync.getAuts());

        byte[] autn = hex("aa689c648351b9b9d9c9e6c63c82b5c9");
        AkaParams keys = aka.authenticate(RAND, autn);
        assertEquals(1, keys.getType());
        assertArrayEquals(hex("a54211d5e3ba50bf"), keys.getSessionKey());
        assertArrayEquals(hex("b40ba9a3c58b2a05bbf0d987b21bf8cb"), keys.getIntegrityKey());
        assertArrayEquals(hex("f769bcd751044604127672711c6d3441"), keys.getRandomChallenge());

        assertArrayEquals(hex("451e8beca41a2ae36c77a750ddd0"), aka.authenticate(RAND, autn).getAuts());

        byte[] forged = autn.clone();
        forged[15] ^= 1;
        try {
            aka.authenticate(RAND, forged);
            fail();
        } catch (SecurityException expected) {
        }
    }
}
