/*
 * Card stand-in: plays one smart card of a family (CyberFlex, IButton,
 * PayFlex, or Unknown) in a reader. It connects over loopback TCP to the
 * reader, the vpcd IFD handler (port 35963) or the SCM reader stand-in
 * (port 35964), and speaks vpcd's virtual reader protocol: each message is a
 * 2-byte big-endian length and its bytes, either a 1-byte control code
 * (0 power off, 1 power on, 2 reset, 4 send the ATR) or an APDU, answered
 * with its response. Starting it inserts the card, stopping it removes it.
 *
 *     java stubs.VirtualCard <family> [port [pin]]
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HexFormat;

public class VirtualCard {
    public static final int VPCD_PORT = 35963;
    public static final int SCM_PORT = 35964;

    private final String family;
    private final byte[] atr;
    private final int port;
    private volatile boolean running;
    private volatile Socket socket;

    public VirtualCard(String family, int port, String pin) {
        this.family = family;
        this.port = port;
        this.atr = HexFormat.of().parseHex(atrOf(family));
    }

    /** The ATRs that the settings file lists under ocf.server.<family>.ATR. */
    private static String atrOf(String family) {
        switch (family) {
        case "CyberFlex":
            return "3B024346";
        case "IButton":
            return "3B024942";
        case "PayFlex":
            return "3B025046";
        default:
            return "3B02554B";
        }
    }

    /** Inserts the card: connects to the reader, again after each time it closes, until stop(). */
    public synchronized void start() {
        running = true;
        Thread t = new Thread(this::run, family + " card");
        t.start();
    }

    /** Removes the card. */
    public synchronized void stop() throws IOException {
        running = false;
        Socket s = socket;
        if (s != null) {
            s.close();
        }
    }

    private void run() {
        while (running) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                socket = s;
                if (!running) {
                    break;
                }
                serve(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
            } catch (IOException e) {
                // no reader yet, or the reader went away
            }
            socket = null;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void serve(DataInputStream in, DataOutputStream out) throws IOException {
        while (true) {
            byte[] message = new byte[in.readUnsignedShort()];
            in.readFully(message);
            byte[] answer = null;
            if (message.length == 1) {
                if (message[0] == 4) {
                    answer = atr;
                }
            } else {
                answer = answer(message);
            }
            if (answer != null) {
                out.writeShort(answer.length);
                out.write(answer);
                out.flush();
            }
        }
    }

    /** The card's response to an APDU: data, then SW1 SW2. */
    byte[] answer(byte[] apdu) {
        return new byte[] { 0x6D, 0x00 };
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs.VirtualCard <CyberFlex|IButton|PayFlex|Unknown> [port [pin]]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : VPCD_PORT;
        new VirtualCard(args[0], port, args.length > 2 ? args[2] : "$$$$java").start();
        System.out.println(args[0] + " card in the reader on port " + port);
    }
}
