/*
 * Exercises key import, signing, certificates, challenge-response and applet loading on cards
 * inserted in the IFD reader, with one client registered once for the whole class. Each test goes
 * through Cards.use, so its card is inserted, used and stopped again even when an assertion inside
 * fails. The challenge step is sent to the server as a raw HTTP GET, so it also relies on the
 * handle and string encoding that TestServer builds.
 */
package com.sun.smartcard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.opencard.http.TestServer;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.VirtualCard;

class KeySignatureAppletTest {

    /**
     * Shared by every test; it is registered in server() only after the HTTP server is running.
     */
    static Smartcard sc;
    /**
     * Read once from the classpath resource; it is later compared byte for byte with what the card
     * gives back.
     */
    static byte[] certificate;

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
        sc = new Smartcard("keys");
        certificate = KeySignatureAppletTest.class.getResourceAsStream("/alice.der").readAllBytes();
    }

    /** A 1024-bit key whose CRT parts are all 64 bytes long, as the CyberFlex import needs. */
    static KeyPair key() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // Each pair that fails the length check is thrown away and a fresh one is generated, until
        // one passes.
        while (true) {
            KeyPair pair = generator.generateKeyPair();
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
            // For an RSA CRT key the modulus is exactly p times q, so integer division recovers q.
            BigInteger q = k.getModulus().divide(k.getPrimeP());
            boolean full = true;
            for (BigInteger part : List.of(k.getPrimeP(), q, k.getPrimeP().modInverse(q), k.getPrimeExponentP(),
                    k.getPrimeExponentQ())) {
                // A bit length above 504 means at least 505 bits, which needs 64 bytes; a 504-bit
                // value fits in 63 bytes. The check covers p, q, the inverse of p modulo q, dP and
                // dQ, and full stays true only if every one of them passes.
                full &= part.bitLength() > 504;
            }
            if (full) {
                return pair;
            }
        }
    }

    /**
     * Builds the authenticate GET from the client and card handles, followed by the application
     * and user names as String parameters, each Base64-encoded with '+' escaped. Only the
     * OCFstatus value of the reply is returned.
     */
    static String challenge(Card card, String app, String user) throws Exception {
        return TestServer.status(TestServer.get("/CardService/ChallengeResponseCardService/authenticate?"
                + TestServer.handles(sc.getClientHandle(), card.getCardHandle()) + "&String=" + TestServer.encode(app)
                + "&String=" + TestServer.encode(user)));
    }

    /**
     * Each row names a card family and the fragment of the error that family reports when a key is
     * imported before the PIN is unlocked.
     */
    @ParameterizedTest
    @CsvSource({ "CyberFlex, InvalidKey", "IButton, Invalidate User Pin" })
    void keySignatureCertificateAndChallenge(String family, String lockedRefusal) throws Exception {
        Cards.use(sc, new VirtualCard(family, VirtualCard.VPCD_PORT, "1234"), "IFD", card -> {
            KeyPair pair = key();
            KeyImportCardService keys = (KeyImportCardService) card.getCardService(Card.KEYIMPORT_CARD_SERVICE);
            SmartcardException e = assertThrows(SmartcardException.class,
                    () -> keys.importPrivateKey("mykey", pair.getPrivate().getEncoded()));
            assertTrue(e.getMessage().contains(lockedRefusal), e.getMessage());   // not unlocked yet
            assertTrue(((PinCardService) card.getCardService(Card.PIN_CARD_SERVICE)).validateAndUnlock("1234"));
            keys.importPrivateKey("mykey", pair.getPrivate().getEncoded());
            SignatureCardService signer = (SignatureCardService) card.getCardService(Card.SIGNATURE_CARD_SERVICE);
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(pair.getPublic());
            check.update("hello".getBytes());
            // The card's signature over "hello" must verify under SHA1withRSA with the public half
            // of the pair that was imported.
            assertTrue(check.verify(signer.sign("mykey", "RSA", "hello".getBytes())));

            keys.importCertificate("mykey", certificate);
            List<Object> read = Collections.list(keys.readCertificates());
            // readCertificates yields Base64 strings; the first entry is decoded and must equal
            // the imported bytes.
            assertArrayEquals(certificate, Base64.getDecoder().decode((String) read.get(0)));

            UserInfoCardService users = (UserInfoCardService) card.getCardService(Card.USERINFO_CARD_SERVICE);
            users.setUserInfo(new UserInfo("login", "alice"));
            // With a "login" entry naming alice, a challenge for alice succeeds and one for bob
            // gets OCF_VerifyError.
            assertEquals("OCF_Success", challenge(card, "login", "alice"));
            assertEquals("OCF_VerifyError", challenge(card, "login", "bob"));
        });
    }

    @Test
    void cyberFlexRefusesACertificateOver510Bytes() throws Exception {
        // bob.der is the certificate the CyberFlex card must refuse as too big, even after the PIN
        // is unlocked.
        byte[] big = KeySignatureAppletTest.class.getResourceAsStream("/bob.der").readAllBytes();
        Cards.use(sc, new VirtualCard("CyberFlex", VirtualCard.VPCD_PORT, "1234"), "IFD", card -> {
            assertTrue(((PinCardService) card.getCardService(Card.PIN_CARD_SERVICE)).validateAndUnlock("1234"));
            KeyImportCardService keys = (KeyImportCardService) card.getCardService(Card.KEYIMPORT_CARD_SERVICE);
            SmartcardException e = assertThrows(SmartcardException.class, () -> keys.importCertificate("mykey", big));
            assertTrue(e.getMessage().contains("Certificate is too big"), e.getMessage());
        });
    }

    @Test
    void cyberFlexAppletIsLoadedWithTheLoaderKey() throws Exception {
        Cards.use(sc, new VirtualCard("CyberFlex", VirtualCard.VPCD_PORT, "1234"), "IFD", card -> {
            CardletAdminCardService admin = (CardletAdminCardService) card.getCardService(Card.CARDLETADMIN_CARD_SERVICE);
            Hashtable<String, Object> applet = new Hashtable<>();
            applet.put("CyberFlex.aid", "A0000000620202");
            applet.put("CyberFlex.binary", new byte[300]);
            applet.put("CyberFlex.MAC", "0000000000000000");
            applet.put("CyberFlex.fileID", "1234");
            applet.put("CyberFlex.instanceID", "5678");
            applet.put("CyberFlex.verifyKey", "0123456789ABCDEF");
            PassThruCardService passThru = (PassThruCardService) card.getCardService(Card.PASSTHRU_CARD_SERVICE);
            // The SELECT names the same AID as CyberFlex.aid, so it fails before loadApplet and
            // answers 9000 after it.
            byte[] select = HexFormat.of().parseHex("00A4040007A0000000620202");
            SmartcardException e = assertThrows(SmartcardException.class, () -> passThru.sendCommandAPDU(select));
            assertTrue(e.getMessage().contains("\"response\" is null"), e.getMessage());   // the server's pass-thru answers null
            admin.loadApplet("1234", applet);
            assertArrayEquals(new byte[] { (byte) 0x90, 0 }, passThru.sendCommandAPDU(select));
            // Only the verify key changes, so the second load fails at authentication while the
            // rest of the table stays the same.
            applet.put("CyberFlex.verifyKey", "FFFFFFFFFFFFFFFF");
            e = assertThrows(SmartcardException.class, () -> admin.loadApplet("1234", applet));
            assertTrue(e.getMessage().contains("Unable to Authenticate"), e.getMessage());
            // Listing applets is refused on this card.
            e = assertThrows(SmartcardException.class, () -> admin.listApplets());
            assertTrue(e.getMessage().contains("not supported"));
        });
    }
}
