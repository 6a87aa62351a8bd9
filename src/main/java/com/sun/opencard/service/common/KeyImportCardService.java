/*
 * Imports an X.509 certificate and an RSA private key onto a card through APDUs, and reads the
 * stored certificate back. Subclasses provide setup and sendAPDU. Each public card operation calls
 * setup first, sends its commands through sendAPDU with the class byte from ocf_codes, and
 * releases the card channel in a finally block. Every command data field starts with the user PIN,
 * zero-padded to the length ocf_codes gives. Any failure inside an operation is rethrown as a
 * CardServiceException that keeps only the original message. LoadSingleCert and ParseCert are
 * static helpers that turn Base64 text into certificate bytes and then parse those bytes.
 */
package com.sun.opencard.service.common;

import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.opt.security.CertificateAlias;
import com.sun.opencard.opt.security.CertificateRef;
import com.sun.opencard.opt.security.PrivateKeyAlias;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

import opencard.core.OpenCardException;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.security.PrivateKeyRef;
import opencard.opt.terminal.ISOCommandAPDU;

import sun.security.x509.X509CertImpl;

public abstract class KeyImportCardService extends CardService {
    /**
     * Largest number of certificate bytes sent per APDU. The padded PIN is added in front of this,
     * so each command carries the PIN length plus at most 116 bytes.
     */
    private static int PACKET_SIZE = 116;
    /**
     * Supplies the PIN length and the class and instruction bytes. It is used without a null
     * check, so a subclass must assign it before any operation runs.
     */
    protected OCFCode ocf_codes;
    /**
     * Modulus length in bytes without a leading sign byte. importPrivateKey sets it and uses it to
     * size the challenge block; as instance state it keeps the value from the last import.
     */
    int MODLEN = 0;

    /**
     * Reads every remaining line and joins them with the line breaks dropped. The result is
     * decoded with the MIME Base64 decoder, which ignores characters outside the Base64 alphabet.
     * Returns null only when the reader is already at end of input.
     */
    public static byte[] LoadSingleCert(BufferedReader input
    ) throws Exception {
        String l;
        StringBuffer cert = new StringBuffer();
        Base64.Decoder decoder = Base64.getMimeDecoder();

        l = input.readLine();
        if (l == null) {
            return null;
        }

        while (l != null) {
            cert.append(l);
            l = input.readLine();
        }
        System.out.println("length of cert: "+cert.length());
        return decoder.decode(cert.toString());
    }


    /**
     * Parses DER certificate bytes with X509CertImpl. Any parse failure is printed and null is
     * returned instead of an exception, so callers must check for null.
     */
    public static X509CertImpl ParseCert(byte[] certBytes) {

        X509CertImpl cert = null;
        ByteArrayInputStream in = new ByteArrayInputStream (certBytes);
        try {
            cert = new X509CertImpl(in);
        }
        catch(Exception e) {
                System.out.println("error parsing: "+e.getMessage());
        }
        return cert;
    }



	/** import a certificate onto the card in packets and read it back */
	public void importCertificate(byte[] pin,
			CertificateRef objectReference, X509Certificate certificate)
			throws CardServiceException, CardTerminalException,
			CertificateException, OpenCardException, OCFCardException {
		try {
                        // The PIN is zero-padded by ServiceUtil.paddingZero to the card's PIN
                        // length and reused as the prefix of the commands below.
                        byte[] userPin = ServiceUtil.paddingZero(pin,ocf_codes.USER_PIN_LENGTH_Byte());
                        setup();
                        byte arrayIn[]  = null;

                        byte[] alias = ((CertificateAlias)objectReference).getAlias().getBytes();
                        // GET_ALIAS data is one length byte followed by the padded PIN. For
                        // example, an 8-byte padded PIN gives 9 bytes: 08 and then the PIN.
                        byte[] findCert = new byte[1+userPin.length];
                        findCert[0] = (byte)userPin.length;
                        System.arraycopy(userPin,0,findCert,1,userPin.length);
                        ResponseAPDU resultCert = sendAPDU(new ISOCommandAPDU(
                                ocf_codes.Select_RSAByte(),
                                ocf_codes.GET_ALIAS_Byte(),
                                (byte)0,(byte)0,
                                findCert));

                        System.out.println("alias1... ");
                        for (int i=0; i < alias.length; i++)
                             System.out.print(Integer.toHexString(alias[i]));
                        System.out.println("alias2... ");
                        for (int i=0; i < resultCert.data().length; i++)
                            System.out.print(Integer.toHexString(resultCert.data()[i]));

                        // A one-byte reply of 0x78 skips the alias check. Any other reply must
                        // equal the alias bytes exactly, or the import stops before the
                        // certificate is sent.
                        if ((resultCert.data().length == 1) && (resultCert.data()[0] == (byte)0x78) )
                          ;
                        else {
                          if(!Arrays.equals(resultCert.data(),alias))
                             throw new CardServiceException("wrong alias");
                          else
                             System.out.println("valid alias");
                        }

                        byte[] certBytes = certificate.getEncoded();
                        System.out.println("certBytes length: "+certBytes.length);

                        // Announces the total certificate length first: INS 12 with P1 0 carries
                        // the PIN followed by the 4-byte length that ServiceUtil.intToByteArray
                        // writes.
                        byte[] intToSend = new byte[4];
                        int  bytesToSend = certBytes.length;
                        ServiceUtil.intToByteArray(intToSend,0,bytesToSend);

                        arrayIn = ServiceUtil.arrayJoin(userPin,intToSend);
			System.out.println("arrayIn : ");
			// the PIN prefix is not printed
			for (int i=userPin.length; i < arrayIn.length; i++)
                            System.out.print(Integer.toHexString(arrayIn[i]));

			sendAPDU(new ISOCommandAPDU(
                                ocf_codes.Select_RSAByte(),
                                (byte)12,
                                (byte)0,(byte)0x0,
                                arrayIn));

			int offset = 0;
                        int srcBytes = 0;
                        int bytesSent = 0;
                        int useSize  = 0;
                        bytesToSend = certBytes.length;

                        System.out.println("bytesToSend: "+bytesToSend);
                        // Sends the certificate in order, in slices of at most PACKET_SIZE bytes,
                        // using INS 12 with P1 1 and the PIN in front of each slice. For example,
                        // 300 bytes go as 116, 116 and 68, with bytesSent as the source offset of
                        // each slice.
                        while(bytesToSend  > 0) {

                          System.out.println("bytesSent: "+bytesSent);
			  if(bytesToSend <= PACKET_SIZE)
			     useSize = bytesToSend;
			 else
			     useSize = PACKET_SIZE;

                         System.out.println("dataSize: "+useSize);

                         byte[] arrayIn1 = new byte[useSize];
                         System.arraycopy(certBytes,bytesSent,arrayIn1,0,useSize);
                         byte[] arrayIn2 = ServiceUtil.arrayJoin(userPin,arrayIn1);

			 sendAPDU(new ISOCommandAPDU(
                                ocf_codes.Select_RSAByte(),
                                (byte)12,
                                (byte)1,(byte)0x0,
                                arrayIn2));
			 bytesSent += useSize;
                         bytesToSend -= useSize;
                         System.out.println("bytesToSend: "+bytesToSend);
                         System.out.println("bytesSent: "+bytesSent);
			}

			// INS 13 returns the stored certificate. It is only parsed and printed, so the
			// read-back result does not decide whether the import succeeds.
			ResponseAPDU result = sendAPDU(
                                   new ISOCommandAPDU( ocf_codes.Select_RSAByte(),
                                   (byte)13,(byte)0,(byte)0));
			byte[]  certArray = result.data();
			BufferedReader r = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(certArray)));
			X509CertImpl cert1 = ParseCert(certArray);
			System.out.println("cert read back: "+cert1);


			} catch (Exception e) {
				// Any failure surfaces as a CardServiceException with only the message kept. This
				// includes a ClassCastException when objectReference is not a CertificateAlias.
				throw new CardServiceException(e.getMessage());
			} finally {
				releaseCardChannel();
		}

}





	/**
	 * import an RSA private key onto the card and check it with a
	 * challenge signed on and off the card
	 *
	 * @param pin
	 *            PIN
	 * @param objectReference
	 * @param privateKey
	 * @throws CardServiceException
	 * @throws CardTerminalException
	 * @throws InvalidKeyException
	 * @throws OCFCardException
	 * @throws OpenCardException
	 */
	public void importPrivateKey(byte[] pin,
			PrivateKeyRef objectReference, PrivateKey privateKey)
			throws CardServiceException, CardTerminalException,
			InvalidKeyException, OpenCardException, OCFCardException {
		try {

				byte[] userPin = ServiceUtil.paddingZero(pin,ocf_codes.USER_PIN_LENGTH_Byte());
			 // Only RSAPrivateKey is handled. Any other key type reaches the InvalidKeyException
			 // after this block, which the catch below wraps again.
			 if (privateKey instanceof RSAPrivateKey) {
				/** get the modulus */
				BigInteger mod = ((RSAPrivateKey) privateKey).getModulus().abs();
                                // BigInteger.toByteArray is two's complement, so a modulus whose
                                // top bit is set gains a leading zero byte. A 1024-bit modulus
                                // gives 129 bytes here, which is cut to 128 below.
                                byte[] modArray = mod.toByteArray();
				System.out.println("mod sign: "+mod.signum());
				System.out.println(mod.toString());

				/** get the private exponent */
				BigInteger privateExponent = ((RSAPrivateKey) privateKey).getPrivateExponent().abs();
                                byte[] privExpArray = privateExponent.toByteArray();
			        System.out.println("private sign: "+privateExponent.signum());

				System.out.println("mod length:" + modArray.length);
                                MODLEN = modArray.length;
				System.out.println("privateExponent length:"+ privExpArray.length);

                                // Two-byte value built from 64. It is sent after the PIN with
                                // CREATE_PRIVKEY once the id, modulus and private exponent are
                                // loaded.
                                byte[] intToSend = ServiceUtil.shortToByteArray((short)64);

				setup();

				/** set the id of the RSA key */
				byte[] arrayIn = ServiceUtil.arrayJoin(userPin,((PrivateKeyAlias) objectReference).getAlias().getBytes());
				// the PIN prefix is not printed
				System.out.println("arrayIn: "+new String(arrayIn,userPin.length,arrayIn.length-userPin.length));
				for (int i=userPin.length; i < arrayIn.length; i++)
                            System.out.print(Integer.toHexString(arrayIn[i]));

                                // Key parts go to the card in this order: SET_ID with the alias,
                                // then SET_MOD, SET_PRIVEXP and finally CREATE_PRIVKEY, each with
                                // the PIN first.
                                sendAPDU(new ISOCommandAPDU(
                                        ocf_codes.Select_RSAByte(),
                                        ocf_codes.SET_ID_Byte(),
                                         (byte)0,(byte)0,arrayIn));



				/** set the modulus of the RSA key */
                                if(modArray[0] == (byte)0)
                                {
				  // Drops the single sign byte that toByteArray may add, so the card gets the
				  // unsigned magnitude. MODLEN then becomes the true modulus length, for example
				  // 128 instead of 129.
				  byte[] newMod = new byte[modArray.length-1];
				  System.arraycopy(modArray,1,newMod,0,modArray.length-1);
				  arrayIn = ServiceUtil.arrayJoin(userPin,newMod);
				  MODLEN = newMod.length;
                                }
			        else
                                  arrayIn = ServiceUtil.arrayJoin(userPin,modArray);

			         sendAPDU(new ISOCommandAPDU(ocf_codes.Select_RSAByte(),
                                         ocf_codes.SET_MOD_Byte(),
                                         (byte)0,(byte)0, arrayIn));


				/** set the private exponent of the RSA key */
				if(privExpArray[0] == (byte)0)
                                {
				  // Same sign-byte removal for the private exponent; its length does not affect
				  // MODLEN.
				  byte[] newPrivateExp = new byte[privExpArray.length-1];
				  System.arraycopy(privExpArray,1,newPrivateExp,0,privExpArray.length-1);
				  arrayIn = ServiceUtil.arrayJoin(userPin,newPrivateExp);
				}
				else
				  arrayIn = ServiceUtil.arrayJoin(userPin,privExpArray);

				sendAPDU(new ISOCommandAPDU(ocf_codes.Select_RSAByte(),
                                        ocf_codes.SET_PRIVEXP_Byte(),
                                        (byte)0,(byte)0,arrayIn));



				/** create the RSA key */
				arrayIn = ServiceUtil.arrayJoin(userPin,intToSend);
				sendAPDU(new ISOCommandAPDU(ocf_codes.Select_RSAByte(),
                                                ocf_codes.CREATE_PRIVKEY_Byte(),
                                                (byte)0,(byte)0,arrayIn));


				// Checks the imported key: a 20-byte random challenge is signed both here, with
				// the private exponent, and on the card, and the two results must match.
				byte[] rand = new byte[20];
				SecureRandom sr = null;
                                try{
				  sr = SecureRandom.getInstance("SHA1PRNG");
			        }catch(Exception e) {
                                  throw new CardServiceException(e.getMessage());
                                }
				sr.nextBytes(rand);
				int i = 0;
				int k = 0;
				// challenge block: 00 01 FF .. FF 00 followed by the random bytes
                                byte[] data = new byte[MODLEN];
				data[i++] = 0;
				data[i++] = 1;
				// Fills 0xFF up to the byte before the random tail. For MODLEN 128 the 0xFF bytes
				// sit at indices 2 to 106, a zero at 107 and the random bytes at 108 to 127, which
				// fills the array exactly.
				while(i < data.length -1 - rand.length) {
					data[i++]= (byte)0xFF;
					}
				data[i++] = 0;
				for(k=0; k < rand.length;) {
					data[i++]=rand[k++];
				}
				// The leading zero makes the BigInteger positive, and modPow gives the raw RSA
				// result. Its toByteArray may be one byte longer than MODLEN (a sign byte) or
				// shorter (leading zeros dropped).
				byte[] sigRand = (new BigInteger(data)).modPow(privateExponent, mod).toByteArray();
				arrayIn = ServiceUtil.arrayJoin(userPin,data);

				// INS 21 asks the card to sign the same block, sent after the PIN; its reply data
				// is compared below.
				ResponseAPDU result = sendAPDU(new ISOCommandAPDU(ocf_codes.Select_RSAByte(),(byte)21, (byte)0, (byte)0,arrayIn));
				// Right-aligns the card's result with sigRand: a sign byte of sigRand is skipped,
				// and where the card's result is longer its leading bytes must be zero.
				int offset = sigRand.length - result.data().length;
				// For example, a 129-byte sigRand and a 128-byte reply give offset 1. A 127-byte
				// sigRand and a 128-byte reply give offset -1, so reply byte 0 must be zero.
				for (i=0; i < result.data().length; i++) {
					if(result.data()[i] != (i+offset < 0 ? 0 : sigRand[i+offset])) {
					  OCFDebug.debugln("bad key");
                                          throw new InvalidKeyException();
				        }
			        }
			       OCFDebug.debugln("good key");
                               return; /** good to go */
			}
				// Reached only for non-RSA keys. Like the InvalidKeyException above, it is caught
				// and rethrown as a CardServiceException.
				throw new InvalidKeyException();
				}
		catch (Exception e) {
			throw new CardServiceException(e.getMessage());
		} finally {
			releaseCardChannel();
			}
			}


	protected void initialize(CardServiceScheduler ca, SmartCard sm,
			boolean exclusive) throws CardServiceException {
		// Adds nothing to CardService.initialize.
		super.initialize(ca, sm, exclusive);
	}


	/** not supported here
	 * @throws CardServiceException always
	 */

	public X509Certificate readCertificate(String first, String second, String third)
			throws CardServiceException {
		// Always throws: reading a certificate by owner is not supported here.
		throw new CardServiceException("method not supported");
	}


	/** the certificate stored on the card, read back with INS 13 as importCertificate does */
	public Vector readCertificates() throws CardServiceException {
		try {
			setup();
			ResponseAPDU result = sendAPDU(new ISOCommandAPDU(ocf_codes.Select_RSAByte(),
					(byte)13,(byte)0,(byte)0));
			Vector certificates = new Vector();
			// A null data field leaves the vector empty. Otherwise the vector holds one element:
			// the raw bytes as returned, not a parsed certificate.
			if (result.data() != null)
				certificates.addElement(result.data());
			return certificates;
		} catch (Exception e) {
			throw new CardServiceException(e.getMessage());
		} finally {
			releaseCardChannel();
		}
	}


	/**
	 * Prepares the card for an operation. Each public card method here calls it before its first
	 * APDU and releases the channel afterwards.
	 */
	public abstract void setup() throws OpenCardException, OCFCardException;

	/**
	 * Sends one command. All card traffic in this class goes through it, so status checking
	 * depends on the subclass implementation.
	 */
	public abstract ResponseAPDU sendAPDU(ISOCommandAPDU isoCommand)
			throws OpenCardException, OCFCardException;

}
