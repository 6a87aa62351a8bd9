/*
 * Stand-in for the SCM Microsystems SmartOS driver library (a vendor jar no
 * registry serves), written from this project's calls only: the session with
 * a reader. The card is the card stand-in (stubs.VirtualCard), which connects
 * to the drive's loopback port; its connection is the card's insertion, its
 * end the removal. Messages go both ways as a 2-byte big-endian length and
 * the bytes: control code 0 powers the card off, 1 on, 4 asks for the ATR;
 * anything longer is an APDU, answered with its response.
 */
package com.scmmicro.smartos.core;

import com.scmmicro.smartos.physical.Drive;
import com.scmmicro.smartos.util.Buffer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Session {
    private static final byte CARD_IN = (byte) 0xA0;
    private static final byte CARD_OUT = (byte) 0xA1;
    private static final byte[] POWER_OFF = { 0 };
    private static final byte[] POWER_ON = { 1 };
    private static final byte[] GET_ATR = { 4 };

    private final ServerSocket reader;
    private final Thread serving;
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SCM reader events");
        t.setDaemon(true);
        return t;
    });
    private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
    // the card stand-in connects only once the reader listens: the first
    // presence query gives a card that is already running time to arrive
    private final CountDownLatch firstCard = new CountDownLatch(1);
    private volatile SessionListener listener;
    private volatile Socket card;
    private volatile DataOutputStream out;

    public Session(Drive drive) throws IOException {
        reader = new ServerSocket(drive.getPort(), 1, InetAddress.getLoopbackAddress());
        serving = new Thread(this::serve, "SCM reader " + drive.getPort());
        serving.setDaemon(true);
        serving.start();
    }

    /** Takes one card connection after the other, reading its answers until it ends. */
    private void serve() {
        while (!reader.isClosed()) {
            try (Socket s = reader.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                answers.clear();
                s.setTcpNoDelay(true);
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                card = s;
                firstCard.countDown();
                tell(CARD_IN);
                try {
                    while (true) {
                        byte[] answer = new byte[in.readUnsignedShort()];
                        in.readFully(answer);
                        answers.put(answer);
                    }
                } catch (IOException | InterruptedException e) {
                    // the card is gone
                }
                card = null;
                tell(CARD_OUT);
            } catch (IOException e) {
                // the reader is closed
            }
        }
    }

    /** On a thread of its own, in order: the listener may be busy with an exchange this reader serves. */
    private void tell(byte code) {
        events.execute(() -> {
            SessionListener l = listener;
            if (l != null) {
                l.cardMovement(code);
            }
        });
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    /** Parameter 0x04: 1 while a card is present, else 0. */
    public int getParameter(byte parameter) throws IOException {
        if (parameter != 0x04) {
            throw new IOException("unknown parameter " + parameter);
        }
        try {
            firstCard.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e.toString());
        }
        return card == null ? 0 : 1;
    }

    private synchronized void send(byte[] message) throws IOException {
        DataOutputStream out = this.out;
        if (card == null) {
            throw new IOException("no card");
        }
        out.writeShort(message.length);
        out.write(message);
        out.flush();
    }

    private synchronized byte[] exchange(byte[] message) throws IOException {
        send(message);
        try {
            byte[] answer = answers.poll(10, TimeUnit.SECONDS);
            if (answer == null) {
                throw new IOException("the card does not answer");
            }
            return answer;
        } catch (InterruptedException e) {
            throw new IOException(e.toString());
        }
    }

    /** Code 0 powers the card up and answers its ATR; code 2 powers it down. */
    public void readerExchange(byte code, Buffer request, Buffer response) throws IOException {
        if (code == 0) {
            send(POWER_ON);
            byte[] atr = exchange(GET_ATR);
            response.setData(atr, atr.length);
        } else if (code == 2) {
            send(POWER_OFF);
        } else {
            throw new IOException("unknown reader command " + code);
        }
    }

    public void cardExchange(Buffer request, Buffer response) throws IOException {
        byte[] answer = exchange(request.getData());
        response.setData(answer, answer.length);
    }

    /** Returns once the port is free again: the accepting thread holds it until it stops. */
    public void close() throws IOException {
        reader.close();
        Socket s = card;
        if (s != null) {
            s.close();
        }
        try {
            serving.join(1000);
        } catch (InterruptedException e) {
            throw new IOException(e.toString());
        }
        events.shutdown();
    }
}
