/*
 * Card stand-in: plays one smart card of a family (CyberFlex, IButton,
 * PayFlex, or Unknown) in a reader. It connects over loopback TCP to the
 * reader, the vpcd IFD handler (port 35963) or the SCM reader stand-in
 * (port 35964), and speaks vpcd's virtual reader protocol: each message is a
 * 2-byte big-endian length and its bytes, either a 1-byte control code
 * (0 power off, 1 power on, 2 reset, 4 send the ATR) or an APDU, answered
 * with its response. Starting it inserts the card, stopping it removes it.
 *
 * As a card it keeps the PIN it is given (3 wrong ones in a row block a
 * CyberFlex or IButton card) and what the card services write, and answers
 * their commands: CyberFlex and IButton run one applet (SELECT by AID, then
 * the PIN and user info commands, the RSA key and certificate, challenge-
 * response) and a loader for further applets; PayFlex keeps the PIN and the
 * user in ISO files under DF 5F00; an unknown card answers SELECT only. Any
 * other command gets 6D00 (6E00 for an unknown class).
 *
 *     java stubs.VirtualCard <family> [port [pin]]
 */
package stubs;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jdk.net.ExtendedSocketOptions;

public class VirtualCard {
    public static final int VPCD_PORT = 35963;
    public static final int SCM_PORT = 35964;

    private static final byte[] APPLET_AID = HexFormat.of().parseHex("A000000062030400");
    private static final int TRIES = 3;

    private final String family;
    private final byte[] atr;
    private final int port;
    private volatile boolean running;
    private volatile Socket socket;

    public VirtualCard(String family, int port, String pin) {
        this.family = family;
        this.port = port;
        this.atr = HexFormat.of().parseHex(atrOf(family));
        if (family.equals("PayFlex")) {
            byte[] pinRecord = new byte[10];
            pinRecord[0] = 0x0F;
            System.arraycopy(pad(pin.getBytes(), (byte) 0xFF), 0, pinRecord, 1, 8);
            pinRecord[9] = 0x7F;
            files.put("5F30", records(3));
            files.put("5F40", records(1));
            files.put("5F10", new ArrayList<byte[]>(List.of(pinRecord)));
        } else {
            this.pin = pad(pin.getBytes(), (byte) 0);
        }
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
                if (s.getLocalPort() != port) {         // else connected to itself: no reader listens
                    s.setTcpNoDelay(true);
                    serve(s, new DataInputStream(s.getInputStream()),
                            new DataOutputStream(new BufferedOutputStream(s.getOutputStream())));
                }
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

    private void serve(Socket s, DataInputStream in, DataOutputStream out) throws IOException {
        while (true) {
            // vpcd sends the length and the message apart: acknowledge at once, or its
            // second part waits for the delayed acknowledgement
            s.setOption(ExtendedSocketOptions.TCP_QUICKACK, true);
            byte[] message = new byte[in.readUnsignedShort()];
            in.readFully(message);
            byte[] answer = null;
            if (message.length == 1) {
                if (message[0] == 4) {
                    answer = atr;
                }
            } else {
                try {
                    answer = answer(message);
                } catch (RuntimeException e) {
                    answer = sw(0x6F00);        // a command malformed for its class and instruction
                }
            }
            if (answer != null) {
                out.writeShort(answer.length);
                out.write(answer);
                out.flush();
            }
        }
    }

    /** The card's response to an APDU: data, then SW1 SW2. */
    synchronized byte[] answer(byte[] apdu) {
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
        byte[] answer = null;
        if (family.equals("CyberFlex") || family.equals("IButton")) {
            answer = applet(cla, ins, p1, p2, data, apdu.length > 5 + data.length);
        } else if (family.equals("PayFlex")) {
            answer = files(cla, ins, p1, p2, data);
        } else if (cla == 0 && ins == 0xA4) {
            answer = sw(0x9000);
        }
        if (answer == null) {
            answer = sw(cla == 0 || cla == 0x80 ? 0x6D00 : 0x6E00);
        }
        return answer;
    }

    // ---- CyberFlex and IButton: the applet's PIN and user info commands

    private byte[] pin;
    private int tries = TRIES;
    private final Map<String, byte[][]> users = new HashMap<String, byte[][]>();   // app -> name, password, uid

    private static final int NAME = 0, PASSWORD = 1, UID = 2;

    private byte[] applet(int cla, int ins, int p1, int p2, byte[] data, boolean le) {
        if (cla == 0x80 && ins == 0x0D) {       // read the certificate
            return certificate.size() == 0 ? sw(0x6A82) : ok(certificate.toByteArray());
        }
        if (cla == 0x80 || cla == 0x03 || cla == 0xD0) {
            return family.equals("CyberFlex") ? cyberFlex(cla, ins, p2, data) : iButton(cla, ins, p1, p2, data, le);
        }
        if (cla != 0) {
            return null;
        }
        byte[] refused;
        switch (ins) {
        case 0xA4:                              // SELECT: by AID (P1 04), or a file of the loader
            if (p1 == 4) {
                return sw(data.length == 0 || Arrays.equals(data, APPLET_AID) || applets.contains(hex(data))
                        ? 0x9000 : 0x6A82);
            }
            return sw(hex(data).equals("3F00") || loaderFiles.contains(hex(data)) ? 0x9000 : 0x6A82);
        case 0x36:                              // validate PIN: 08 pin
            refused = checkPin(field(data, 1));
            return refused != null ? refused : new byte[] { 0, (byte) 0x90, 0 };
        case 0x38:                              // change PIN: 12 08 old 08 new
            refused = checkPin(field(data, 2));
            if (refused != null) {
                return refused;
            }
            pin = field(data, 11);
            return sw(0x9000);
        case 0x4E:                              // create (P1 00) an entry, or delete (P1 FF) its user: 08 pin 08 app
            refused = checkPin(field(data, 1));
            if (refused != null) {
                return refused;
            }
            byte[][] user = users.get(hex(field(data, 10)));
            if (p1 == 0xFF) {
                if (user == null || user[NAME] == null) {
                    return sw(0x9108);
                }
                user[NAME] = user[UID] = null;
            } else if (user == null) {
                users.put(hex(field(data, 10)), new byte[3][]);
            }
            return sw(0x9000);
        case 0x5C:                              // set name, password, uid: 12 08 pin 08 value 08 app
        case 0x58:
        case 0x54:
            refused = checkPin(field(data, 2));
            if (refused != null) {
                return refused;
            }
            user = users.get(hex(field(data, 20)));
            if (user == null) {
                return sw(0x9108);
            }
            user[ins == 0x5C ? NAME : ins == 0x58 ? PASSWORD : UID] = field(data, 11);
            return sw(0x9000);
        case 0x5A:                              // get name: 08 app
            user = users.get(hex(field(data, 1)));
            return user == null || user[NAME] == null ? sw(0x9108) : ok(user[NAME]);
        case 0x56:                              // get password: 08 pin 08 app
            refused = checkPin(field(data, 1));
            if (refused != null) {
                return refused;
            }
            user = users.get(hex(field(data, 10)));
            if (user == null) {
                return sw(0x9108);
            }
            return user[PASSWORD] == null ? sw(0x9105) : ok(user[PASSWORD]);
        default:
            return family.equals("CyberFlex") ? cyberFlexLoader(ins, p1, data) : null;
        }
    }

    /** Null when the PIN is right; else 9101, or 9104 once the tries are used up. */
    private byte[] checkPin(byte[] given) {
        if (tries == 0) {
            return sw(0x9104);
        }
        if (Arrays.equals(given, pin)) {
            tries = TRIES;
            return null;
        }
        tries--;
        return sw(0x9101);
    }

    // ---- CyberFlex and IButton: the RSA key, the certificate, challenge-response

    private BigInteger[] crt;                   // CyberFlex: p, q, u = p^-1 mod q, dp, dq
    private BigInteger modulus, exponent;       // IButton
    private byte[] keyAlias;
    private boolean keyUnused;                  // the import's own check comes first
    private final byte[] blob = new byte[384];  // CyberFlex key packets
    private final byte[] certPackets = new byte[512];
    private final ByteArrayOutputStream certificate = new ByteArrayOutputStream();

    /** Raw RSA with the card's key; the shortest form or the modulus' full length. */
    private byte[] rsa(byte[] block, boolean shortest) {
        BigInteger c = new BigInteger(1, block);
        BigInteger m;
        int length;
        if (crt != null) {
            BigInteger m1 = c.modPow(crt[3], crt[0]);
            BigInteger m2 = c.modPow(crt[4], crt[1]);
            m = m1.add(crt[0].multiply(crt[2].multiply(m2.subtract(m1)).mod(crt[1])));
            length = (crt[0].multiply(crt[1]).bitLength() + 7) / 8;
        } else {
            m = c.modPow(exponent, modulus);
            length = (modulus.bitLength() + 7) / 8;
        }
        byte[] bytes = m.toByteArray();
        int skip = bytes[0] == 0 && bytes.length > 1 ? 1 : 0;
        byte[] result = new byte[shortest ? bytes.length - skip : length];
        System.arraycopy(bytes, skip, result, result.length - (bytes.length - skip), bytes.length - skip);
        return result;
    }

    /** The 6 first bytes of DES, under the application's key (its user id), of the challenge. */
    private byte[] challenge(byte[] data) {
        byte[][] user = users.get(hex(field(data, 1)));
        if (user == null || user[UID] == null) {
            return sw(0x9108);
        }
        try {
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(user[UID], "DES"));
            return ok(Arrays.copyOf(des.doFinal(field(data, 10)), 6));
        } catch (Exception e) {
            return sw(0x6F00);
        }
    }

    /** CyberFlex, class 80: the key in packets (38, 46), RSA (48), certificate packets (50). */
    private byte[] cyberFlex(int cla, int ins, int p2, byte[] data) {
        if (cla != 0x80) {
            return null;
        }
        if (ins == 0x56) {
            return challenge(data);
        }
        if (ins != 0x38 && ins != 0x46 && ins != 0x48 && ins != 0x50) {
            return null;
        }
        byte[] refused = checkPin(field(data, 1));
        if (refused != null) {
            return refused;
        }
        byte[] packet = Arrays.copyOfRange(data, Math.min(10, data.length), data.length);
        switch (ins) {
        case 0x38:                              // key packet P2 (1..3)
            System.arraycopy(packet, 0, blob, (p2 - 1) * 128, Math.min(packet.length, 128));
            return sw(0x9000);
        case 0x46:                              // create the key: 8-byte header, 5 TLVs C2 len 00 value
            BigInteger[] parts = new BigInteger[5];
            for (int i = 0, at = 8; i < 5; i++) {
                int length = (blob[at + 1] & 0xFF) - 1;
                parts[i] = new BigInteger(1, Arrays.copyOfRange(blob, at + 3, at + 3 + length));
                at += 3 + length;
            }
            crt = parts;
            keyUnused = true;
            return sw(0x9000);
        case 0x48:                              // RSA of the block
            if (crt == null) {
                return sw(0x9110);
            }
            byte[] result = rsa(packet, keyUnused);
            keyUnused = false;
            return ok(result);
        default:                                // certificate packet P2 (1..4): length, DER
            System.arraycopy(packet, 0, certPackets, (p2 - 1) * 128, Math.min(packet.length, 128));
            int length = ((certPackets[0] & 0xFF) << 8) | (certPackets[1] & 0xFF);
            certificate.reset();
            certificate.write(certPackets, 2, Math.min(length, certPackets.length - 2));
            return sw(0x9000);
        }
    }

    /** IButton, class 80: the key's parts and RSA; class 03: challenge; class D0: the loader. */
    private byte[] iButton(int cla, int ins, int p1, int p2, byte[] data, boolean le) {
        if (cla == 0x03) {
            return ins == 0x56 ? challenge(data) : null;
        }
        if (cla == 0xD0) {
            return iButtonLoader(ins, p1, p2, data);
        }
        if (ins != 0x00 && ins != 0x02 && ins != 0x03 && ins != 0x07 && ins != 0x0C && ins != 0x14 && ins != 0x15) {
            return null;
        }
        byte[] refused = checkPin(field(data, 1));
        if (refused != null) {
            return refused;
        }
        byte[] value = data.length > 9 ? Arrays.copyOfRange(data, 10, 10 + (data[9] & 0xFF)) : new byte[0];
        switch (ins) {
        case 0x03:                              // the key's alias
            keyAlias = value;
            return sw(0x9000);
        case 0x00:                              // modulus
            modulus = new BigInteger(1, value);
            return sw(0x9000);
        case 0x02:                              // private exponent
            exponent = new BigInteger(1, value);
            return sw(0x9000);
        case 0x14:                              // create the key
            return sw(modulus == null || exponent == null ? 0x9110 : 0x9000);
        case 0x15:                              // RSA of the block: full length when asked with Le
            return modulus == null || exponent == null ? sw(0x9110) : ok(rsa(value, !le));
        case 0x07:                              // the key's alias, or 'x' when there is none
            return ok(keyAlias == null ? new byte[] { 0x78 } : keyAlias);
        default:                                // certificate: P1 0 its length, P1 1 a part
            if (p1 == 0) {
                certificate.reset();
            } else {
                certificate.write(value, 0, value.length);
            }
            return sw(0x9000);
        }
    }

    // ---- CyberFlex and IButton: applets loaded by the card services

    private final Set<String> applets = new HashSet<String>();
    private final Set<String> loaderFiles = new HashSet<String>();
    private static final byte[] LOADER_KEY = HexFormat.of().parseHex("0123456789ABCDEF");
    private final ByteArrayOutputStream loading = new ByteArrayOutputStream();

    /** CyberFlex, class 00: the files and instances of its loader. */
    private byte[] cyberFlexLoader(int ins, int p1, byte[] data) {
        switch (ins) {
        case 0x2A:                              // verify the loader key
            return sw(Arrays.equals(data, LOADER_KEY) ? 0x9000 : 0x6300);
        case 0xE0:                              // create file: size, file id, ...
            loaderFiles.add(hex(Arrays.copyOfRange(data, 2, 4)));
            return sw(0x9000);
        case 0xE4:                              // delete file
            loaderFiles.remove(hex(data));
            return sw(0x9000);
        case 0x0A:                              // reset (P1 02) or validate (P1 01) the program
        case 0x08:                              // reset or delete the instance
        case 0xD6:                              // update binary
            return sw(0x9000);
        case 0x0C:                              // create instance: ... 00 <aid length> <aid, FF-padded>
            applets.add(hex(Arrays.copyOfRange(data, 11, 11 + (data[10] & 0xFF))));
            return sw(0x9000);
        default:
            return null;
        }
    }

    /**
     * IButton, class D0: 95 sets modes, unloads one applet (P1 03) or all (P1 00);
     * A6 loads in parts of 116 bytes (6301 for each full one) a buffer
     * <PIN length> <PIN, 8> <AID length> <AID, 16> <code>.
     */
    private byte[] iButtonLoader(int ins, int p1, int p2, byte[] data) {
        if (ins == 0xA6) {
            if (p1 == 1) {
                loading.reset();
            }
            loading.write(data, 0, data.length);
            if (data.length == 116) {
                return sw(0x6301);
            }
            byte[] buffer = loading.toByteArray();
            loading.reset();
            if (buffer[0] != 0 && checkPin(pad(Arrays.copyOfRange(buffer, 1, 1 + buffer[0]), (byte) 0)) != null) {
                return sw(0x6903);
            }
            applets.add(hex(Arrays.copyOfRange(buffer, 10, 10 + buffer[9])));
            return sw(0x9000);
        }
        if (ins != 0x95) {
            return null;
        }
        if (p1 == 0 && p2 != 0) {
            return sw(0x9000);
        }
        byte[] given = Arrays.copyOfRange(data, 1, 1 + (data[0] & 0xFF));
        if (given.length > 0 && checkPin(pad(given, (byte) 0)) != null) {
            return sw(0x6903);
        }
        if (p1 == 0) {
            applets.clear();
            return sw(0x9000);
        }
        int at = 1 + given.length;
        return sw(applets.remove(hex(Arrays.copyOfRange(data, at + 1, at + 1 + (data[at] & 0xFF))))
                ? 0x9000 : 0x6A82);
    }

    // ---- PayFlex: ISO files; key 10 is the PIN in record 1 of EF 5F10, key 00 the transport key

    private final Map<String, List<byte[]>> files = new HashMap<String, List<byte[]>>();
    private String selected = "3F00";

    private static List<byte[]> records(int count) {
        List<byte[]> records = new ArrayList<byte[]>();
        for (int i = 0; i < count; i++) {
            records.add(new byte[8]);
        }
        return records;
    }

    private byte[] key(int reference) {
        return reference == 0x10 ? Arrays.copyOfRange(files.get("5F10").get(0), 1, 9) : new byte[8];
    }

    private byte[] files(int cla, int ins, int p1, int p2, byte[] data) {
        if (cla != 0) {
            return null;
        }
        List<byte[]> file = files.get(selected);
        switch (ins) {
        case 0xA4:                              // SELECT by file id
            String fid = hex(data);
            if (!fid.equals("3F00") && !fid.equals("5F00") && !files.containsKey(fid)) {
                return sw(0x6A82);
            }
            selected = fid;
            return sw(0x9000);
        case 0x20:                              // VERIFY key P2
            return sw(Arrays.equals(data, key(p2)) ? 0x9000 : 0x6300);
        case 0x24:                              // CHANGE the key P2: old new
            if (!Arrays.equals(Arrays.copyOfRange(data, 0, 8), key(p2))) {
                return sw(0x6300);
            }
            System.arraycopy(data, 8, files.get("5F10").get(0), 1, 8);
            return sw(0x9000);
        case 0xB2:                              // READ RECORD P1
            return ok(file.get(p1 - 1));
        case 0xDC:                              // UPDATE RECORD P1
            file.set(p1 - 1, data);
            return sw(0x9000);
        default:
            return null;
        }
    }

    // ---- helpers

    /** The 8 bytes at offset, as the services pad every field. */
    private static byte[] field(byte[] data, int offset) {
        return Arrays.copyOfRange(data, offset, offset + 8);
    }

    private static byte[] pad(byte[] value, byte filler) {
        byte[] padded = new byte[8];
        Arrays.fill(padded, filler);
        System.arraycopy(value, 0, padded, 0, Math.min(8, value.length));
        return padded;
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    private static byte[] sw(int sw) {
        return new byte[] { (byte) (sw >> 8), (byte) sw };
    }

    private static byte[] ok(byte[] data) {
        byte[] answer = Arrays.copyOf(data, data.length + 2);
        answer[data.length] = (byte) 0x90;
        return answer;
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
