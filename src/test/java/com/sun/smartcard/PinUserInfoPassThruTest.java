/*
 * Exercises the PIN, user info and pass-thru services on CyberFlex and PayFlex cards through one
 * client registered for the class. It also covers a card that no configured family claims and a
 * lock one client holds against another. Most checks use the client API. timeSinceValidated, lock,
 * unlock and pass-thru as a second client are sent as raw GETs, and their OCFstatus or value lines
 * are read directly. Each card is inserted and stopped again by Cards.use.
 */
package com.sun.smartcard;

import static com.sun.opencard.http.TestServer.get;
import static com.sun.opencard.http.TestServer.handles;
import static com.sun.opencard.http.TestServer.status;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.opencard.http.TestServer;

import java.util.HexFormat;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.VirtualCard;

class PinUserInfoPassThruTest {

    static Smartcard sc;

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
        sc = new Smartcard("services");
    }

    /**
     * Each row gives the family, a SELECT APDU in hex, the reader name and the port the card is
     * started on: CyberFlex in IFD, PayFlex in SCM.
     */
    @ParameterizedTest
    @CsvSource({ "CyberFlex, 00A4040008A000000062030400, IFD, 35963", "PayFlex, 00A40000023F00, SCM, 35964" })
    void userInfoAndPassThruOnEachFamily(String family, String select, String reader, int port) throws Exception {
        Cards.use(sc, new VirtualCard(family, port, "1234"), reader, card -> {
            PinCardService pin = (PinCardService) card.getCardService(Card.PIN_CARD_SERVICE);
            assertTrue(pin.validateAndUnlock("1234"));
            // Asked right after validateAndUnlock. The value line is Base64-decoded, then parsed,
            // and must be positive.
            String since = get("/OCF/OCFService/timeSinceValidated?" + handles(sc.getClientHandle(), card.getCardHandle()));
            assertTrue(Long.parseLong(TestServer.value(since, "timeSinceValidated")) > 0, since);

            UserInfoCardService users = (UserInfoCardService) card.getCardService(Card.USERINFO_CARD_SERVICE);
            users.setUserInfo(new UserInfo("login", "alice"));
            assertEquals("alice", users.getUserInfo("login").getName());
            // The password is kept under the same "login" entry as the user info set above.
            users.setUserPassword("login", "s3cret");
            assertEquals("s3cret", users.getUserPassword("login"));

            PassThruCardService passThru = (PassThruCardService) card.getCardService(Card.PASSTHRU_CARD_SERVICE);
            assertArrayEquals(new byte[] { (byte) 0x90, 0 }, passThru.sendCommandAPDU(HexFormat.of().parseHex(select)));
        });
    }

    @Test
    void payFlexPinIsCheckedAndChanged() throws Exception {
        Cards.use(sc, new VirtualCard("PayFlex", VirtualCard.SCM_PORT, "1234"), "SCM", card -> {
            UserInfoCardService users = (UserInfoCardService) card.getCardService(Card.USERINFO_CARD_SERVICE);
            // No PIN has been validated on this card yet, so writing user info throws.
            assertThrows(SmartcardException.class, () -> users.setUserInfo(new UserInfo("login", "alice")));  // not unlocked
            CardletAdminCardService admin = (CardletAdminCardService) card.getCardService(Card.CARDLETADMIN_CARD_SERVICE);
            // The AID "0102" is two bytes long, which the PayFlex load refuses with "AID Length
            // 2".
            Hashtable<String, Object> shortAid = new Hashtable<>(Map.of("PayFlex.aid", "0102", "PayFlex.pin", "31323334"));
            String refusal = assertThrows(SmartcardException.class, () -> admin.loadApplet("1234", shortAid)).getMessage();
            // The refusal must not echo the value given as PayFlex.pin.
            assertTrue(refusal.contains("AID Length 2") && !refusal.contains("31323334"), refusal);
            PinCardService pin = (PinCardService) card.getCardService(Card.PIN_CARD_SERVICE);
            // A wrong PIN returns false rather than throwing. After changePin, the old PIN fails
            // and the new one passes; each test starts a fresh card with "1234".
            assertFalse(pin.validatePin("4321"));
            pin.changePin("1234", "5678");
            assertFalse(pin.validatePin("1234"));
            assertTrue(pin.validatePin("5678"));
        });
    }

    @Test
    void deletedOrMissingProfilesAreRefused() throws Exception {
        Cards.use(sc, new VirtualCard("CyberFlex", VirtualCard.VPCD_PORT, "1234"), "IFD", card -> {
            PinCardService pin = (PinCardService) card.getCardService(Card.PIN_CARD_SERVICE);
            UserInfoCardService users = (UserInfoCardService) card.getCardService(Card.USERINFO_CARD_SERVICE);
            assertTrue(pin.validateAndUnlock("1234"));
            users.setUserInfo(new UserInfo("login", "alice"));
            users.deleteUserInfo("login");
            // The same status text comes back for an entry that was deleted and for "mail", which
            // was never set.
            String missing = "9108 User Info does not exist";
            assertTrue(assertThrows(SmartcardException.class, () -> users.getUserInfo("login")).getMessage().contains(missing));
            assertTrue(assertThrows(SmartcardException.class, () -> users.getUserPassword("mail")).getMessage().contains(missing));
        });
    }

    @Test
    void aFamilyWithoutATRsKnowsNoCard() throws Exception {
        // The PayFlex.ATR server property is saved here and written back in finally, even when the
        // test fails.
        String atrs = sc.getProperty("PayFlex.ATR");
        sc.deleteProperty("PayFlex.ATR");
        try {
            // With PayFlex.ATR deleted, a card of the Unknown family in IFD can still be reached
            // through pass-thru and answers 9000.
            Cards.use(sc, new VirtualCard("Unknown", VirtualCard.VPCD_PORT, "1234"), "IFD", card -> {
                PassThruCardService passThru = (PassThruCardService) card.getCardService(Card.PASSTHRU_CARD_SERVICE);
                assertArrayEquals(new byte[] { (byte) 0x90, 0 }, passThru.sendCommandAPDU(HexFormat.of().parseHex("00A4040000")));
            });
        } finally {
            sc.setProperty("PayFlex.ATR", atrs);
        }
    }

    @Test
    void anotherClientsLockKeepsTheCardUntilUnlocked() throws Exception {
        // A second client whose handles are refused while the first holds the lock; it is
        // deregistered in finally.
        Smartcard other = new Smartcard("other");
        try {
            Cards.use(sc, new VirtualCard("Unknown", VirtualCard.VPCD_PORT, "1234"), "IFD", card -> {
                assertEquals("UnknownCard", card.getCardName());
                String handles = handles(sc.getClientHandle(), card.getCardHandle());
                String otherHandles = handles(other.getClientHandle(), card.getCardHandle());
                // The [B parameter carries the SELECT bytes, Base64-encoded like the other
                // parameters.
                String select = "&[B=" + TestServer.encode(new String(HexFormat.of().parseHex("00A4040000")));
                String lock = "/OCF/OCFService/lock?" + handles + "&long=" + TestServer.encode("5");
                assertEquals("OCF_Success", status(get(lock)));
                // A second lock by the same client on the same card gives OCF_DoubleLock instead
                // of succeeding again.
                assertEquals("OCF_DoubleLock", status(get(lock)));
                // While the lock holds, the other client's handles get OCF_CardLocked, but the
                // locking client's own call still succeeds.
                assertEquals("OCF_CardLocked", status(get(
                        "/CardService/PassThruCardService/sendCommandAPDU?" + otherHandles + select)));
                assertEquals("OCF_Success", status(get("/CardService/PassThruCardService/sendCommandAPDU?" + handles + select)));
                assertEquals("OCF_Success", status(get("/OCF/OCFService/unlock?" + handles)));
                // After unlock, the other client's call goes through and its value line decodes to
                // "9000".
                String reply = get("/CardService/PassThruCardService/sendCommandAPDU?" + otherHandles + select);
                assertEquals("9000", TestServer.value(reply, "value"));
            });
        } finally {
            other.cleanup();
        }
    }
}
