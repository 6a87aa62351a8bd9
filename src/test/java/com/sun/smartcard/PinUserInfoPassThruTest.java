package com.sun.smartcard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.opencard.http.TestServer;

import java.util.HexFormat;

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

    static VirtualCard card(String family) {
        return new VirtualCard(family, family.equals("PayFlex") ? VirtualCard.SCM_PORT : VirtualCard.VPCD_PORT, "1234");
    }

    static String reader(String family) {
        return family.equals("PayFlex") ? "SCM" : "IFD";
    }

    @ParameterizedTest
    @CsvSource({ "CyberFlex, 00A4040008A000000062030400", "IButton, 00A4040008A000000062030400",
            "PayFlex, 00A40000023F00" })
    void pinUserInfoAndPassThruOnEachFamily(String family, String select) throws Exception {
        VirtualCard virtual = card(family);
        try {
            Card card = Cards.insert(sc, virtual, reader(family));
            PinCardService pin = (PinCardService) card.getCardService(Card.PIN_CARD_SERVICE);
            assertTrue(pin.validatePin("1234"));
            assertFalse(pin.validatePin("4321"));
            assertTrue(pin.isLocked());
            assertTrue(pin.validateAndUnlock("1234"));
            assertFalse(pin.isLocked());
            pin.lock();
            assertTrue(pin.isLocked());
            assertTrue(pin.validateAndUnlock("1234"));

            UserInfoCardService users = (UserInfoCardService) card.getCardService(Card.USERINFO_CARD_SERVICE);
            users.setUserInfo(new UserInfo("login", "alice"));
            assertEquals("alice", users.getUserInfo("login").getName());
            users.setUserPassword("login", "s3cret");
            assertEquals("s3cret", users.getUserPassword("login"));

            PassThruCardService passThru = (PassThruCardService) card.getCardService(Card.PASSTHRU_CARD_SERVICE);
            assertArrayEquals(new byte[] { (byte) 0x90, 0 }, passThru.sendCommandAPDU(HexFormat.of().parseHex(select)));

            pin.changePin("1234", "5678");
            assertFalse(pin.validatePin("1234"));
            assertTrue(pin.validatePin("5678"));
            Cards.remove(virtual, card);
        } finally {
            virtual.stop();
        }
    }

    @Test
    void cardRulesOnPinsAndProfiles() throws Exception {
        VirtualCard virtual = card("CyberFlex");
        try {
            Card card = Cards.insert(sc, virtual, "IFD");
            PinCardService pin = (PinCardService) card.getCardService(Card.PIN_CARD_SERVICE);
            UserInfoCardService users = (UserInfoCardService) card.getCardService(Card.USERINFO_CARD_SERVICE);
            assertFalse(pin.validatePin("123456789"));           // longer than 8: never sent
            assertTrue(pin.validateAndUnlock("1234"));
            users.setUserInfo(new UserInfo("login", "alice"));
            users.deleteUserInfo("login");
            assertThrows(SmartcardException.class, () -> users.getUserInfo("login"));
            assertThrows(SmartcardException.class, () -> users.getUserPassword("mail"));

            for (int i = 0; i < 3; i++) {
                assertFalse(pin.validatePin("0000"));
            }
            assertFalse(pin.validatePin("1234"));                 // blocked
            Cards.remove(virtual, card);
        } finally {
            virtual.stop();
        }
    }

    @Test
    void anotherClientsLockKeepsTheCardUntilUnlocked() throws Exception {
        VirtualCard virtual = card("Unknown");
        Smartcard other = new Smartcard("other");
        try {
            Card card = Cards.insert(sc, virtual, "IFD");
            String handles = "long=" + TestServer.encode(String.valueOf(sc.getClientHandle()))
                    + "&long=" + TestServer.encode(String.valueOf(card.getCardHandle()));
            String otherHandles = "long=" + TestServer.encode(String.valueOf(other.getClientHandle()))
                    + "&long=" + TestServer.encode(String.valueOf(card.getCardHandle()));
            String select = "&[B=" + TestServer.encode(new String(HexFormat.of().parseHex("00A4040000")));
            assertEquals("OCF_Success", TestServer.status(TestServer.get("/OCF/OCFService/lock?" + handles
                    + "&long=" + TestServer.encode("5"))));
            assertEquals("OCF_CardLocked", TestServer.status(TestServer.get(
                    "/CardService/PassThruCardService/sendCommandAPDU?" + otherHandles + select)));
            assertEquals("OCF_Success", TestServer.status(TestServer.get(
                    "/CardService/PassThruCardService/sendCommandAPDU?" + handles + select)));
            assertEquals("OCF_Success", TestServer.status(TestServer.get("/OCF/OCFService/unlock?" + handles)));
            String reply = TestServer.get("/CardService/PassThruCardService/sendCommandAPDU?" + otherHandles + select);
            assertEquals("9000", TestServer.value(reply, "value"));
            Cards.remove(virtual, card);
        } finally {
            virtual.stop();
            other.cleanup();
        }
    }
}
