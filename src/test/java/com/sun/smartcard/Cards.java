package com.sun.smartcard;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import stubs.VirtualCard;

/** Inserts and removes card stand-ins while a client waits for them. */
public class Cards {

    public interface Wait<T> {
        T run() throws SmartcardException;
    }

    /** Runs wait in the background, does the card's part once the wait is on, and gives its result. */
    public static <T> T whileWaiting(Wait<T> wait, VirtualCard card, boolean insert) throws Exception {
        CompletableFuture<T> result = CompletableFuture.supplyAsync(() -> {
            try {
                return wait.run();
            } catch (SmartcardException e) {
                throw new CompletionException(e);
            }
        });
        Thread.sleep(1000);
        if (insert) {
            card.start();
        } else {
            card.stop();
        }
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Waits for a card in the reader, and inserts the card while the client waits. */
    public static Card insert(Smartcard sc, VirtualCard card, String reader) throws Exception {
        return whileWaiting(() -> sc.waitForCardInserted(new CardSpec(), new ReaderSpec(reader),
                new AIDSpec(), new TimeoutSpec(0, 20000)), card, true);
    }

    public interface Use {
        void run(Card card) throws Exception;
    }

    /** Inserts the card in the reader, uses it and removes it again; the card stops in any case. */
    public static void use(Smartcard sc, VirtualCard virtual, String reader, Use use) throws Exception {
        try {
            Card card = insert(sc, virtual, reader);
            use.run(card);
            remove(virtual, card);
        } finally {
            virtual.stop();
        }
    }

    /** Removes the card while the client waits for its removal. */
    public static void remove(VirtualCard virtualCard, Card card) throws Exception {
        whileWaiting(() -> {
            card.waitForCardRemoved();
            return null;
        }, virtualCard, false);
    }
}
