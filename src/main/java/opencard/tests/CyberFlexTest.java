/*
 * Command-line harness that drives OpenCard card services through a card reader. main picks a test
 * from the first argument, and each card test starts the SmartCard framework, waits for a card
 * offering the requested service, calls it with the remaining arguments, then shuts the framework
 * down and exits the JVM. Tests pass data to each other through files in /tmp: keyimport key mode
 * writes or reads /tmp/rsapublic and /tmp/rsaprivate, the sign tests write the card's signature to
 * /tmp/sign and reload the key files to check it on the host, and verifydata reads /tmp/sign back.
 * The host-side checks in the sign tests therefore need a run of keyimport key mode beforehand, or
 * they end in a caught file exception.
 */
package opencard.tests;

import com.sun.ami.common.SunAMI;
import com.sun.opencard.opt.security.CertificateAlias;
import com.sun.opencard.opt.security.PrivateKeyAlias;
import com.sun.opencard.service.common.ChallengeResponseCardService;
import com.sun.opencard.service.common.OCFCardException;
import com.sun.opencard.service.common.PinCardService;
import com.sun.opencard.service.common.UserInfo;
import com.sun.opencard.service.common.UserInfoCardService;
import com.sun.opencard.service.cyberflex.CyberFlexChallengeResponseCardService;
import com.sun.opencard.service.cyberflex.CyberFlexKeyImportCardService;
import com.sun.opencard.service.cyberflex.CyberFlexPassThruCardService;
import com.sun.opencard.service.cyberflex.CyberFlexPinCardService;
import com.sun.opencard.service.cyberflex.CyberFlexSignatureCardService;
import com.sun.opencard.service.cyberflex.CyberFlexUserInfoCardService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;

import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;

import sun.security.x509.X509CertImpl;

public class CyberFlexTest {
    static Hashtable result = new Hashtable(10);
    private final static byte[] ccPin = {'P', 'I', 'N', '_', 'H', 'E', 'R', 'E'};
    /**
     * Set by keyimport key mode (loaded from /tmp or newly generated) and reloaded from /tmp by
     * both sign tests before host-side signing.
     */
    private static RSAPrivateKey rsaPrivateKey;
    /**
     * Set alongside rsaPrivateKey; the sign tests use it to verify the card's signature.
     */
    private static RSAPublicKey rsaPublicKey;
    /**
     * Holds the card's signature from the last sign test, written to /tmp/sign and compared with
     * the host signature.
     */
    private static byte[] signedHash;
    /**
     * Bytes handed to the card for signing: the raw argument in signdata, its SHA-1 digest in
     * signhash.
     */
    private static byte[] hash;

    /**
     * Joins every line the reader yields with their line breaks removed, then Base64-decodes the
     * result with the MIME decoder, which skips characters outside the Base64 alphabet. Returns
     * null when the reader is empty from the start, so callers must check before parsing.
     */
    public static byte[] LoadSingleCert(BufferedReader reader) throws
            Exception {
        byte[] binaryCert = null;

        StringBuffer bf = new StringBuffer();
        Base64.Decoder cd = Base64.getMimeDecoder();

        // The first read decides the empty case; a non-null first line enters the loop, which
        // appends it before reading the next.
        String str = reader.readLine();
        if (str == null) {
            return null;
        }
        while (str != null) {
            bf.append(str);
            str = reader.readLine();
        }

        System.out.println("length of cert: " + bf.length() );
        return cd.decode(bf.toString());

    }

    /**
     * Wraps the DER bytes in a stream for X509CertImpl; on any parse error it prints the message
     * and returns null rather than throwing, so callers receive null instead of an exception.
     */
    public static X509CertImpl ParseCert(byte[] binaryCert) {
        ByteArrayInputStream bais = new ByteArrayInputStream(binaryCert);
        X509CertImpl x509 = null;
        try {
            x509 = new X509CertImpl(bais);
        }
        catch (Exception e) {
            System.out.println("error parsing: " + e.getMessage());
        }
        return x509;
    }


    /**
     * Expects s[1] and s[2] as the two arguments of challenge. A false result exits with status 1
     * at once, which skips sc.close and the finally-block shutdown because System.exit does not
     * return.
     */
    public static void chalTest(String s[]) {
        System.out.println("testing challengeresponse service..");
        try {

            SmartCard.start();

            CardRequest cr = new CardRequest(
                    CyberFlexChallengeResponseCardService.class);

            SmartCard sc = SmartCard.waitForCard(cr);
            ChallengeResponseCardService ut =

                    (CyberFlexChallengeResponseCardService)
                            sc.
                                    getCardService(CyberFlexChallengeResponseCardService.class, true);
            // Inner catch keeps a failing challenge call from skipping sc.close; only the stack
            // trace is printed and the run still ends with status 0.
            try {
                System.out.println("inside testMyself for chal");
                boolean val = ut.challenge(s[1], s[2]);
                if (val) {
                    System.out.println("chall succesfully.");
                } else {
                    System.out.println("chall not succesfully.");
                    System.exit(1);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            sc.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        } finally {
            try {
                SmartCard.shutdown();
            } catch (Exception e2) {
                e2.printStackTrace(System.err);
            }
        }

        System.exit(0);
    }


    /**
     * Writes the whole array to the named file, replacing any previous content; failures are
     * printed and not rethrown, so the sign tests continue even if /tmp/sign cannot be written.
     */
    public static void exportSign(byte b[], String filename) {

        try {
            FileOutputStream saveEncodedKey = new FileOutputStream(filename);
            saveEncodedKey.write(b);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }


    /**
     * Only prints a banner; unlike the other tests it neither touches the card nor exits, so main
     * returns normally after it.
     */
    public static void fileTest() {
        System.out.println("testing fileaccess service..");
    }

    /**
     * SHA1withRSA computes a SHA-1 digest of whatever is passed to update, then signs that digest,
     * so a value that is already a digest gets hashed again here. Returns null if any step throws,
     * and the caller's following length access then throws into its outer catch.
     */
    public static byte[] generateSignOnHost(RSAPrivateKey prk, byte[] hash) {
        byte[] realSignature = null;
        try {

            /* Create a Signature object to calculate the signature */
            Signature dsa = Signature.getInstance("SHA1withRSA");

        /* Initialize the Signature object for signing and add the algorithm
         * body to it */
            dsa.initSign(prk);

            dsa.update(hash);
        /* Create the signature */
            realSignature = dsa.sign();

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return realSignature;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read, so the result is the
     * whole file only when both report all bytes at once. Returns null when the file cannot be
     * opened.
     */
    public static byte[] getSign(String filename) {
        byte[] sign = null;
        try {
            FileInputStream saveEncodedKey = new FileInputStream(filename);
            sign = new byte[saveEncodedKey.available()];
            saveEncodedKey.read(sign);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return sign;
    }

    /**
     * Reads the stream in 1024-byte chunks and grows the result by copying the old array into a
     * larger one on every chunk. For a 1500-byte stream the result is 1024 bytes after the first
     * chunk and 1500 after the second. Returns null when the stream is empty.
     */
    public static byte[] inputStreamToByteArray(InputStream in) throws
            IOException {
        int i;
        byte[] data = null;
        byte[] data1 = null;
        byte[] buf = new byte[1024];
        int len = 0;

        in = new BufferedInputStream(in);
        // read returns -1 at end of stream; with a non-empty buffer it blocks until at least one
        // byte arrives, so the loop ends only at end of stream.
        while ((len = in.read(buf)) > 0) {
            int prevLen = 0;
            // Do realloc
            if (data != null) {
                // New array holds the bytes gathered so far plus the bytes of this chunk; prevLen
                // marks where the new chunk starts.
                data1 = new byte[len + data.length];
                prevLen = data.length;
                for (int j = 0; j < prevLen; j++) {
                    data1[j] = data[j];
                }
            }
            else {
                data1 = new byte[len];
            }
            for (i = 0; i < len; i++) {
                data1[i + prevLen] = buf[i];
            }
            data = data1;
        }

        return data;

    }

    /**
     * s[1] selects the mode. In "key" mode s[2] is the PIN, s[3] the private key alias and s[4]
     * the key size used only if a new pair must be generated. In "cert" mode s[2] is a file of
     * Base64 certificate text, s[3] the PIN and s[4] the certificate alias. Any other mode leaves
     * the card unclosed but still shuts the framework down and exits with status 0.
     */
    public static void keyImportTest(String s[]) {
        System.out.println("testing keyImportCardService service..");
        try {

            SmartCard.start();

            CardRequest cr = new CardRequest(
                    CyberFlexKeyImportCardService.class);

            SmartCard sc = SmartCard.waitForCard(cr);
            CyberFlexKeyImportCardService ut =
                    (CyberFlexKeyImportCardService)
                            sc.
                                    getCardService(CyberFlexKeyImportCardService.class, true);


            if (s[1].equals("key")) {

                // Inserting at position 1 gives this provider first choice for the RSA KeyFactory
                // and KeyPairGenerator lookups that follow; the check keeps it from being added
                // twice.
                if (Security.getProvider("SunAMI") == null) {
                    System.out.println("installing provider ..");
                    Security.insertProviderAt(new SunAMI(), 1);
                }
                try {
                    // The public key file holds the X.509 SubjectPublicKeyInfo encoding and the
                    // private key file the PKCS#8 encoding, matching what getEncoded writes in the
                    // catch block below.
                    FileInputStream saveEncodedKey2 =
                            new FileInputStream("/tmp/rsapublic");
                    byte[] keyBytes = new byte[saveEncodedKey2.available()];
                    saveEncodedKey2.read(keyBytes);
                    System.out.println("length of public key read from  file "
                            + keyBytes.length);
                    X509EncodedKeySpec p8kSpec = new X509EncodedKeySpec(keyBytes);
                    KeyFactory keyFact = KeyFactory.getInstance("RSA");
                    rsaPublicKey = (RSAPublicKey) keyFact.generatePublic(
                            p8kSpec);
                    System.out.println("length of public key formed " +
                            rsaPublicKey.getEncoded().length);
                    saveEncodedKey2 = new FileInputStream("/tmp/rsaprivate");
                    keyBytes = new byte[saveEncodedKey2.available()];
                    saveEncodedKey2.read(keyBytes);
                    System.out.println("length of private key read from  file "
                            + keyBytes.length);
                    rsaPrivateKey = (RSAPrivateKey)
                            keyFact.
                                    generatePrivate(
                                            new PKCS8EncodedKeySpec(keyBytes));
                    System.out.println("length of private key formed " +
                            rsaPrivateKey.getEncoded().length);

                }
                catch (Exception e) {
                    // No stored key pair could be read, so generate and save a new one
                    KeyPairGenerator keyPairG;
                    // Only the exact string "512" selects a 512-bit key; any other value,
                    // including a non-number, gives 1024 bits. A missing s[4] throws here, which
                    // escapes to the outer catch without importing.
                    if (s[4].equals("512")) {
                        keyPairG = KeyPairGenerator.getInstance("RSA");

                        keyPairG.initialize(512);
                    }
                    else {
                        keyPairG = KeyPairGenerator.getInstance("RSA");

                        keyPairG.initialize(1024);
                    }

                    KeyPair keyPair = keyPairG.generateKeyPair();
                    rsaPrivateKey = (RSAPrivateKey) keyPair.getPrivate();
                    rsaPublicKey = (RSAPublicKey) keyPair.getPublic();
                    byte[] b = rsaPublicKey.getEncoded();
                    // Saving both encodings lets later runs, and the sign tests, reuse this pair
                    // instead of generating a new one.
                    FileOutputStream saveEncodedKey = new
                                                      FileOutputStream(
                            "/tmp/rsapublic");
                    saveEncodedKey.write(b);
                    System.out.println(" saved public key in rsapublic :" +
                            b.length);
                    b = rsaPrivateKey.getEncoded();
                    saveEncodedKey = new FileOutputStream("/tmp/rsaprivate");
                    saveEncodedKey.write(b);
                    System.out.println(" saved private key in rsaprivate :" +
                            b.length);
                }
                PrivateKeyAlias alias = new PrivateKeyAlias(s[3]);
                System.out.println(" alias :" + alias.getAlias());
                // The PIN is sent as the platform-default byte encoding of the argument string;
                // the same convention is used for every PIN in this harness.
                ut.importPrivateKey(s[2].getBytes(), alias,
                        rsaPrivateKey);
                sc.close();

            }

            if (s[1].equals("cert")) {
                System.out.println(s[2]);
                // The file is read fully into memory first, then re-read line by line from that
                // copy.
                InputStream inStream = new FileInputStream(s[2]);
                byte[] binArray = inputStreamToByteArray(inStream);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new ByteArrayInputStream(
                                binArray)));

                X509CertImpl x509 = null;
                byte[] binaryCert = LoadSingleCert(reader);

                // x509 stays null when the file was empty or the bytes did not parse, and is
                // passed to importCertificate as it stands.
                if (binaryCert != null) {
                    System.out.println("binary cert not null");
                    x509 = ParseCert(binaryCert);
                }
                CertificateAlias alias = new CertificateAlias(s[4]);
                ut.importCertificate(s[3].getBytes(), alias, x509);
                sc.close();
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            System.out.println(e.getMessage());
        } finally {
            try {
                SmartCard.shutdown();
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }

        System.exit(0);
    }


    /**
     * s[1] is the PIN, s[2] the private key alias and s[3] the data, whose raw bytes go to the
     * card unhashed. The card's signature is saved to /tmp/sign, then re-created on the host with
     * the key pair from /tmp and compared byte by byte and by SHA1withRSA verification.
     */
    public static void keySignDataTest(String s[]) {
        System.out.println("testing SignatureCard signdata service..");
        try {

            SmartCard.start();

            CardRequest cr = new CardRequest(
                    CyberFlexSignatureCardService.class);

            SmartCard sc = SmartCard.waitForCard(cr);
            CyberFlexSignatureCardService ut =

                    (CyberFlexSignatureCardService)
                            sc.
                                    getCardService(CyberFlexSignatureCardService.class, true);

            PrivateKeyAlias alias = new PrivateKeyAlias(s[2]);
            System.out.println(" alias :" + alias.getAlias());
            hash = s[3].getBytes();
            System.out.println("length of hash " + hash.length);
            // Integer.toHexString sign-extends each byte, so 0xff prints as ffffffff and 0x05 as
            // 5; with no separators the output is not fixed width per byte.
            for (int i = 0; i < hash.length; i++)
                System.out.print(Integer.toHexString(hash[i]));
            System.out.println();
            signedHash =
                    ut.sign(s[1].getBytes(), alias, "RSA", hash);

            System.out.println("signedHash returned, length = " +
                    signedHash.length);
            exportSign(signedHash, "/tmp/sign");


            System.out.println("verification of signature on card is ok...");
            System.out.println("length of signed hash got from applet " +
                    signedHash.length);
            if (Security.getProvider("SunAMI") == null) {
                System.out.println("installing provider ..");
                Security.insertProviderAt(new SunAMI(), 1);
            }

            // Both keys are reloaded from the files written by keyimport key mode; a missing file
            // throws into the outer catch, after the card signature has already been saved.
            FileInputStream saveEncodedKey2 =
                    new FileInputStream("/tmp/rsapublic");
            byte[] keyBytes = new byte[saveEncodedKey2.available()];
            saveEncodedKey2.read(keyBytes);
            System.out.println("length of public key read from  file "
                    + keyBytes.length);
            X509EncodedKeySpec p8kSpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFact = KeyFactory.getInstance("RSA");
            rsaPublicKey = (RSAPublicKey) keyFact.generatePublic(p8kSpec);
            System.out.println("length of public key formed " +
                    rsaPublicKey.getEncoded().length);
            saveEncodedKey2 = new FileInputStream("/tmp/rsaprivate");
            keyBytes = new byte[saveEncodedKey2.available()];
            saveEncodedKey2.read(keyBytes);
            System.out.println("length of private key read from  file "
                    + keyBytes.length);
            rsaPrivateKey = (RSAPrivateKey)
                    keyFact.
                            generatePrivate(
                                    new PKCS8EncodedKeySpec(keyBytes));
            System.out.println("length of private key formed " +
                    rsaPrivateKey.getEncoded().length);

            // The host signature goes through SHA1withRSA, which hashes the input bytes first;
            // equality with the card result therefore shows that the card produced the same value
            // from the same bytes.
            byte[] hostSignature = generateSignOnHost(rsaPrivateKey, hash);
            System.out.println("length of sign on host " + hostSignature.length);

            System.out.println(" ON HOST ...... SIGNATURE :");
            for (int i = 0; i < hostSignature.length; i++)
                System.out.print(Integer.toHexString(hostSignature[i]));
            System.out.println(" ON CARD ...... SIGNATURE :");
            for (int i = 0; i < signedHash.length; i++)
                System.out.print(Integer.toHexString(signedHash[i]));
            if (Arrays.equals(hostSignature, signedHash))
                System.out.println("At least the signs on both match ! ");
            else System.out.println("Even the signs on both dont match ! ");
            /* Create a Signature object to verify the signature */
            Signature s2 = Signature.getInstance("SHA1withRSA");
            // Verification hashes hash with SHA-1 again and checks signedHash against the public
            // key from /tmp/rsapublic, independently of the byte comparison above.
            s2.initVerify(rsaPublicKey);

            s2.update(hash);
            if (s2.verify(signedHash)) {
                System.out.println("verified data ...." + (new String(hash,
                        0, hash.length)));
            }
            else System.out.println("data mismatch");

        } catch (Exception e) {
            e.printStackTrace(System.err);
            System.out.println(e.getMessage());
        } finally {
            try {
                SmartCard.shutdown();
            } catch (Exception e2) {
                e2.printStackTrace(System.err);
            }
        }

        System.exit(0);
    }


    /**
     * Same flow as keySignDataTest except that s[3] is first reduced to its 20-byte SHA-1 digest,
     * and that digest is what the card signs and the host checks.
     */
    public static void keySignHashTest(String s[]) {
        System.out.println("testing SignatureCard signHash service..");
        try {
            SmartCard.start();

            CardRequest cr = new CardRequest(
                    CyberFlexSignatureCardService.class);

            SmartCard sc = SmartCard.waitForCard(cr);
            CyberFlexSignatureCardService ut =
                    (CyberFlexSignatureCardService)
                            sc.
                                    getCardService(CyberFlexSignatureCardService.class, true);

            PrivateKeyAlias alias = new PrivateKeyAlias(s[2]);
            System.out.println(" alias :" + alias.getAlias());
            // The card receives the 20-byte digest; the host side in generateSignOnHost and in the
            // verifier applies SHA-1 to those 20 bytes again, so both checks pass only if the card
            // treats its input the same way.
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(s[3].getBytes());
            hash = md.digest();
            System.out.println("length of hash " + hash.length);
            for (int i = 0; i < hash.length; i++)
                System.out.print(Integer.toHexString(hash[i]));
            System.out.println();

            signedHash =
                    ut.sign(s[1].getBytes(), alias, "RSA", hash);
            System.out.println("signedHash returned, length = " +
                    signedHash.length);
            // Overwrites the signature left by any earlier sign run; keyVerifyDataTest reads this
            // file.
            exportSign(signedHash, "/tmp/sign");

            System.out.println("testing Verification of signed hash....");

            System.out.println("length of signed hash got from applet " +
                    signedHash.length);

            if (Security.getProvider("SunAMI") == null) {
                System.out.println("installing provider ..");
                Security.insertProviderAt(new SunAMI(), 1);
            }

            FileInputStream saveEncodedKey2 =
                    new FileInputStream("/tmp/rsapublic");
            byte[] keyBytes = new byte[saveEncodedKey2.available()];
            saveEncodedKey2.read(keyBytes);
            System.out.println("length of public key read from  file "
                    + keyBytes.length);
            X509EncodedKeySpec p8kSpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFact = KeyFactory.getInstance("RSA");
            rsaPublicKey = (RSAPublicKey) keyFact.generatePublic(p8kSpec);
            System.out.println("length of public key formed " +
                    rsaPublicKey.getEncoded().length);
            saveEncodedKey2 = new FileInputStream("/tmp/rsaprivate");
            keyBytes = new byte[saveEncodedKey2.available()];
            saveEncodedKey2.read(keyBytes);
            System.out.println("length of private key read from  file "
                    + keyBytes.length);
            rsaPrivateKey = (RSAPrivateKey)
                    keyFact.
                            generatePrivate(
                                    new PKCS8EncodedKeySpec(keyBytes));
            System.out.println("length of private key formed " +
                    rsaPrivateKey.getEncoded().length);

            // A null return here throws on the length access and skips the comparison and
            // verification.
            byte[] hostSignature = generateSignOnHost(rsaPrivateKey, hash);
            System.out.println("length of sign on host " + hostSignature.length);

            System.out.println(" ON HOST ...... SIGNATURE :");
            for (int i = 0; i < hostSignature.length; i++)
                System.out.print(Integer.toHexString(hostSignature[i]));
            System.out.println(" ON CARD ...... SIGNATURE :");
            for (int i = 0; i < signedHash.length; i++)
                System.out.print(Integer.toHexString(signedHash[i]));
            if (Arrays.equals(hostSignature, signedHash))
                System.out.println("At least the signs on both match ! ");
            else System.out.println("Even the signs on both dont match ! ");
            /* Create a Signature object to verify the signature */
            Signature s2 = Signature.getInstance("SHA1withRSA");
            s2.initVerify(rsaPublicKey);

            s2.update(hash);
            if (s2.verify(signedHash)) {
                System.out.println("verified data ...." + (new String(hash,
                        0, hash.length)));
            }
            else System.out.println("data mismatch");

        } catch (Exception e) {
            e.printStackTrace(System.err);
            System.out.println(e.getMessage());
        } finally {
            try {
                SmartCard.shutdown();
            } catch (Exception e2) {
                e2.printStackTrace(System.err);
            }
        }

        System.exit(0);
    }

    /**
     * s[1] is the alias and s[2] the data. It opens the signature service and loads the signature
     * saved in /tmp/sign by a sign test, printing its length; nothing is sent to the card after
     * the service is obtained.
     */
    public static void keyVerifyDataTest(String s[]) {
        System.out.println("testing SignatureCard verifydata service..");
        try {

            SmartCard.start();

            CardRequest cr = new CardRequest(
                    CyberFlexSignatureCardService.class);

            SmartCard sc = SmartCard.waitForCard(cr);
            CyberFlexSignatureCardService ut =
                    (CyberFlexSignatureCardService)
                            sc.
                                    getCardService(CyberFlexSignatureCardService.class, true);


            PrivateKeyAlias alias = new PrivateKeyAlias(s[1]);
            System.out.println(" alias :" + alias.getAlias());
            hash = (s[2]).getBytes();
            System.out.println("length of hash " + hash.length);
            for (int i = 0; i < hash.length; i++)
                System.out.print(Integer.toHexString(hash[i]));
            System.out.println();

            // This local shadows the static signedHash, so the static field keeps any earlier
            // value. A missing /tmp/sign makes getSign return null, and the length access then
            // throws into the outer catch.
            byte[] signedHash =
                    getSign("/tmp/sign");
            System.out.println("signedHash length = " +
                    signedHash.length);


            System.out.println("testing Verification of signed hash....");

        } catch (Exception e) {
            e.printStackTrace(System.err);
            System.out.println(e.getMessage());
        } finally {
            try {
                SmartCard.shutdown();
            } catch (Exception e2) {
                e2.printStackTrace(System.err);
            }
        }

        System.exit(0);
    }


    /**
     * s[0] names the test and an empty argument array throws before any test runs. The first four
     * checks are separate ifs, but each of those tests ends in System.exit, so at most one test
     * runs per call. Only "file" and "generic" return here normally.
     */
    public static void main(String s[]) {
        if (s[0].equals("signhash")) {
            keySignHashTest(s);
        }
        if (s[0].equals("signdata")) {
            keySignDataTest(s);
        }
        if (s[0].equals("verifydata")) {
            keyVerifyDataTest(s);
        }
        if (s[0].equals("keyimport")) {
            keyImportTest(s);
        }
        if (s[0].equals("pin")) {
            pinTest(s);
        }
        else if (s[0].equals("userInfo")) {
            userInfoTest(s);
        }
        else if (s[0].equals("file")) {
            fileTest();
        }
        else if (s[0].equals("chal")) {
            chalTest(s);
        }
        else if (s[0].equals("pass")) {
            // Drops the selector so passTest sees only the command arguments, starting at index 0.
            String newargs[] = new String[s.length - 1];
            for (int i = 0; i < newargs.length; i++)
                newargs[i] = s[i + 1];
            passTest(newargs);
        }
        else if (s[0].equals("generic")) {
            readFile(s[1]);
        }
        else {
            System.out.println("no service: " + s[0]);
        }
    }


    /**
     * Builds a fixed 128-byte block: bytes 0 and 1 take fixed values, a run of 0xff follows, a
     * marker byte precedes the hash, and the hash fills the tail. For a 20-byte hash,
     * hashPadLength is 128 - 3 - 20 = 105, bytes 2 to 105 get 0xff, byte 107 gets 14 and the hash
     * occupies bytes 108 to 127. Hashes up to 125 bytes fit; at 125 the marker lands on byte 2 and
     * the hash on bytes 3 to 127.
     */
    public static byte[] padHash(byte[] hash) {
        byte[] padMe = new byte[128];

        int hashPadLength = padMe.length - 3 - hash.length;

        padMe[0] = 10;
        padMe[1] = 11;

        for (int i = 0; i < hashPadLength - 1; i++)
            padMe[i + 2] = (byte) 0xff;

        padMe[2 + hashPadLength] = 14;

        System.arraycopy(hash, 0, padMe, 2 + hashPadLength + 1,
                hash.length);

        return padMe;
    }


    /**
     * Each argument is one command given as hexadecimal text, or "-f" followed by a file name
     * whose first line is the command. Every decoded command goes to testMyself in argument order,
     * within one card session.
     */
    public static void passTest(String s[]) {
        System.out.println("testing pass through service..");
        try {

            SmartCard.start();

            CardRequest cr = new CardRequest(
                    CyberFlexPassThruCardService.class);

            SmartCard sc = SmartCard.waitForCard(cr);
            CyberFlexPassThruCardService ut =
                    (CyberFlexPassThruCardService)
                            sc.
                                    getCardService(CyberFlexPassThruCardService.class, true);


            for (int i = 0; i < s.length; i++) {
                String cmd = s[i];
                // The file name is consumed by ++i, so the loop does not treat it as a command
                // itself.
                if (cmd.equals("-f"))
                    cmd = (new BufferedReader(new FileReader(s[++i]))).
                            readLine();

                char[] charCmd = cmd.toCharArray();
                // Two characters make one byte; an odd-length string has its last character
                // ignored.
                byte[] input = new byte[charCmd.length / 2];

                for (int j = 0; j < input.length; j++) {
                    short high, low;
                    // Characters above '@' are taken as letters counted from 'A', others as digits
                    // from '0', so only uppercase hex decodes as expected. For "C0", high is 12
                    // and low 0, giving 192, stored as the byte -64.
                    if (charCmd[2 * j] > '@')
                        high = (short) (charCmd[2 * j] - (short) 'A' + 10);
                    else
                        high = (short) (charCmd[2 * j] - (short)
                                '0');

                    if (charCmd[2 * j + 1] > '@')
                        low = (short)
                                (charCmd[2 * j + 1] - (short) 'A' + 10);
                    else
                        low = (short) (charCmd[2 * j + 1] - (short)
                                '0');

                    input[j] = (byte) (high * 16 + low);
                }
                ut.testMyself(input);

            }
            sc.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        } finally {
            try {
                SmartCard.shutdown();
            } catch (Exception e2) {
                e2.printStackTrace(System.err);
            }
        }

        System.exit(0);
    }


    /**
     * s[1] equal to "validate" checks the PIN in s[2]. Any other value changes the PIN from s[2]
     * to s[3] and then validates s[3] to confirm the change.
     */
    public static void pinTest(String s[]) {
        System.out.println("testing pins service..");
        try {

            SmartCard.start();

            CardRequest cr = new CardRequest(
                    CyberFlexPinCardService.class);

            SmartCard sc = SmartCard.waitForCard(cr);
            PinCardService ut =
                    (CyberFlexPinCardService)
                            sc.getCardService(CyberFlexPinCardService.class, true);

            try {
                System.out.println("inside testMyself for Pin");
                if (s[1].equals("validate")) {
                    System.out.println("validating.....");
                    boolean val = ut.validatePin(s[2].getBytes());

                    if (val) {
                        System.out.println(s[2]);
                        System.out.println("pin is correct ");
                    }
                    else {
                        System.out.println("wrong pin");
                    }
                }
                else {
                    System.out.println("change.....");
                    // A failed change is printed but not rethrown, so the following validation
                    // still runs and reports whether the card accepts the new PIN.
                    try {
                        ut.changePin(s[2].getBytes(), s[3].getBytes());
                    }
                    catch (OCFCardException e) {
                        e.printStackTrace();
                    }
                    boolean val = ut.validatePin(s[3].getBytes());
                    if (val) {
                        System.out.println("new pin is set succesfully.");
                    }
                    else {
                        System.out.println(
                                "new pin is not set succesfully.");
                        // Status 1 marks a failed change; System.exit does not return, so sc.close
                        // and the finally-block shutdown are not reached on this path.
                        System.exit(1);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            sc.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        } finally {
            try {
                SmartCard.shutdown();
            } catch (Exception e2) {
                e2.printStackTrace(System.err);
            }
        }

        System.exit(0);
    }


    /**
     * Prints the file's first line twice, once bare and once labelled; an empty file prints null
     * both times, and open or read errors are printed instead of thrown.
     */
    public static void readFile(String filen) {
        try {

            FileReader fr = new FileReader(filen);
            BufferedReader br = new BufferedReader(fr);
            String line = br.readLine();
            System.out.println(line);
            System.out.println("keyAsHexStr=" + line);
        } catch (Exception e) {
            System.out.println(e);
        }
    }


    /**
     * s[1] selects the operation. getInfo reads the record for the name in s[2]. getPassword uses
     * the PIN in s[3] for the name in s[2]. setInfo builds a UserInfo from s[2], s[3] and s[5],
     * then stores it and a password with the PIN in s[6]. delete removes the entry for s[2] with
     * the PIN in s[3]. An unknown operation only closes the card.
     */
    public static void userInfoTest(String s[]) {
        System.out.println("testing userinfo service..");
        try {

            SmartCard.start();

            CardRequest cr = new CardRequest(
                    CyberFlexUserInfoCardService.class);

            SmartCard sc = SmartCard.waitForCard(cr);
            UserInfoCardService ut =
                    (CyberFlexUserInfoCardService)
                            sc.getCardService(CyberFlexUserInfoCardService.class, true);

            if (s[1].equals("getInfo")) {
                System.out.println(s[1]);
                UserInfo uinfo = ut.getUserInfo(s[2]);


                System.out.println("current username = " + uinfo.getName());
                System.out.println("current uid = " + uinfo.getUID());
            }
            else if (s[1].equals("getPassword")) {
                // The dots around the value make leading or trailing spaces, and an empty
                // password, visible in the output.
                System.out.println("current password =." +
                        ut.getUserPassword(s[3].getBytes(), s[2]) + ".");
            }
            else if (s[1].equals("setInfo")) {
                System.out.println("now setting uinfo");
                UserInfo uinfo = new UserInfo(s[2], s[3], s[5]);
                ut.setUserInfo(s[6].getBytes(), uinfo);
                // Both calls share the PIN in s[6]; if setUserInfo throws, the password is not set
                // and the error goes to the outer catch.
                ut.setUserPassword(s[6].getBytes(), s[4], s[5]);
            }
            else if (s[1].equals("delete")) {
                System.out.println("now delete uinfo");
                ut.deleteUserInfo(s[3].getBytes(), s[2]);
            }
            sc.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        } finally {
            try {
                SmartCard.shutdown();
            } catch (Exception e2) {
                e2.printStackTrace(System.err);
            }
        }

        System.exit(0);
    }
}
