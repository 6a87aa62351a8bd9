/*
 * Writes an X.509 certificate or an RSA CRT private key into a card applet over an OpenCard
 * channel. Each import selects the applet through setup, lays the data out in a fixed-size buffer
 * padded with 0xFF, and sends it in 128-byte packets. Each packet is prefixed with the padded PIN,
 * numbered from 1 in P2, and sent with the class byte from Select_RSAByte. A key import then
 * issues a create command and checks the stored key by comparing the card's response with a
 * locally computed RSA private-key operation on a random padded block. Both imports release the
 * card channel in a finally block, whatever the outcome.
 */
package com.sun.opencard.service.cyberflex;

import com.sun.opencard.opt.security.CertificateAlias;
import com.sun.opencard.opt.security.CertificateRef;
import com.sun.opencard.opt.security.PrivateKeyAlias;
import com.sun.opencard.service.common.KeyImportCardService;
import com.sun.opencard.service.common.OCFCardException;
import com.sun.opencard.service.common.ServiceUtil;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.security.PrivateKeyRef;
import opencard.opt.terminal.ISOCommandAPDU;

public class CyberFlexKeyImportCardService extends KeyImportCardService
{
	/**
	 * Status word of the most recent response, stored by sendAPDU.
	 */
	int apdu_status;
	/**
	 * Payload bytes per packet: the 512-byte certificate buffer goes out as 4 packets and the
	 * 384-byte key buffer as 3 (128, 128, 128).
	 */
	static private int PACKET_SIZE = 128;
	/**
	 * Certificate buffer size including the 2-byte length prefix, so the encoded certificate may
	 * be at most 510 bytes.
	 */
	static private int MAX_CERT = 512;
	/**
	 * Key buffer size; the largest key layout, 343 bytes for 64-byte components, fits inside it.
	 */
	static private int MAX_KEY = 384;
	private Certificate cert;
	private PrivateKey privKey;

	public CyberFlexKeyImportCardService()
	{
		// CyberFlexCode supplies the PIN length, the class and instruction bytes and the AID that
		// the commands below read.
		ocf_codes = new CyberFlexCode();
	}

	/**
	 * Any exception, including the size check below and a packet the card refuses partway through,
	 * is rethrown as a CardServiceException carrying only its message.
	 */
	public void importCertificate(byte pinData[], CertificateRef refCert,
			X509Certificate cert) throws CardServiceException,
			CardTerminalException, CertificateException, OpenCardException,
			OCFCardException
	{
		try
		{
			// The PIN is zero-padded to the card's user PIN length and joined in front of every
			// packet.
			byte pin[] = ServiceUtil.paddingZero(pinData, ocf_codes
					.USER_PIN_LENGTH_Byte());
			setup();
			byte refBytes[] = ((CertificateAlias) refCert).getAlias()
					.getBytes();
			byte aPin[] = new byte[pin.length + 1];
			aPin[0] = (byte) pin.length;
			System.arraycopy(pin, 0, aPin, 1, pin.length);
			byte encoded[] = cert.getEncoded();
			// Two bytes of the 512-byte buffer hold the length, hence the 510-byte limit.
			if (encoded.length > MAX_CERT - 2)
				throw new OCFCardException(-28410,
						"Certificate is too big");
			int final_count = 0;
			byte size[] = new byte[2];
			byte certEncodedSize[] = ServiceUtil
					.shortToByteArray((short) encoded.length);
			byte certcache[] = new byte[MAX_CERT];
			int cert_left = 0;
			int certcachep = 0;
			int cert_offset = 0;
			cert_left = certcache.length;
			certcachep = 0;
			// Layout example: a 300-byte certificate puts its length in bytes 0-1, the encoding in
			// 2-301 and 0xFF in 302-511, so all 512 bytes are always sent.
			certcache[0] = certEncodedSize[0];
			certcache[1] = certEncodedSize[1];
			System.arraycopy(encoded, 0, certcache, 2, encoded.length);
			for (int i = 2 + encoded.length; i < certcache.length; i++)
				certcache[i] = -1;
			// send the padded certificate in numbered packets
			for (; cert_left > 0; cert_left -= final_count)
			{
				// Incremented before use, so the packets carry the numbers 1 through 4 in P2.
				cert_offset++;
				if (cert_left <= PACKET_SIZE)
					final_count = cert_left;
				else
					final_count = PACKET_SIZE;
				byte cardBuffer[] = new byte[final_count];
				System.arraycopy(certcache, certcachep, cardBuffer, 0,
						final_count);
				byte cardBuf[] = ServiceUtil.arrayJoin(pin, cardBuffer);
				// Instruction 0x50, P1 0, P2 the packet number; sendAPDU throws when the status
				// check rejects a response, which ends the loop.
				ISOCommandAPDU cmd = new ISOCommandAPDU(ocf_codes
						.Select_RSAByte(), 0x50, 0, (byte) cert_offset,
						cardBuf);
				sendAPDU(cmd);
				certcachep += final_count;
			}

		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			throw new CardServiceException(e.getMessage());
		}
		finally
		{
			releaseCardChannel();
		}
	}

	/**
	 * Accepts only an RSAPrivateCrtKey. The CRT components are derived, laid out and sent, turned
	 * into a key with CREATE_PRIVKEY, and then checked by a sign-and-compare round trip. Any
	 * exception, card errors included, is rethrown as InvalidKeyException with its message.
	 */
	public void importPrivateKey(byte pinData[], PrivateKeyRef refKey,
			PrivateKey key) throws CardServiceException, CardTerminalException,
			InvalidKeyException, OpenCardException, OCFCardException
	{
		try
		{
			byte pin[] = ServiceUtil.paddingZero(pinData, ocf_codes
					.USER_PIN_LENGTH_Byte());
			boolean isCrt_RSA = key instanceof RSAPrivateCrtKey;
			if (!isCrt_RSA)
				throw new InvalidKeyException();
			// q is computed as n / p rather than read from the key; u = p^-1 mod q, dp = d mod
			// (p-1) and dq = d mod (q-1). With p = 11, q = 13 and d = 7, q = 143 / 11 = 13, u = 6
			// because 66 mod 13 = 1, and dp = dq = 7.
			BigInteger my_moduls = ((RSAPrivateCrtKey) key).getModulus();
			BigInteger my_d = ((RSAPrivateCrtKey) key).getPrivateExponent();
			byte e_array[] = ServiceUtil.parseHexString("010001");
			BigInteger my_e = toBigInt(e_array);
			BigInteger my_p = ((RSAPrivateCrtKey) key).getPrimeP().abs();
			BigInteger my_q = my_moduls.divide(my_p).abs();
			BigInteger my_u = my_p.abs().modInverse(my_q.abs());
			BigInteger my_dp = my_d.mod(my_p.subtract(new BigInteger("1")));
			BigInteger my_dq = my_d.mod(my_q.subtract(new BigInteger("1")));
			BigInteger pi_n = null;
			pi_n = my_q.subtract(new BigInteger("1"));
			pi_n = pi_n.multiply(my_p.subtract(new BigInteger("1")));
			// A modulus whose two's-complement form is 128 bytes or more uses 64-byte components;
			// a 1024-bit modulus gives 129 bytes with its sign byte. Anything shorter uses 32-byte
			// components.
			int component_length = my_moduls.toByteArray().length >= 128 ? 64
					: 32;
			byte my_p_array[] = my_p.toByteArray();
			byte my_q_array[] = my_q.toByteArray();
			byte my_u_array[] = my_u.toByteArray();
			byte my_dp_array[] = my_dp.toByteArray();
			byte my_dq_array[] = my_dq.toByteArray();
			byte my_p_tmp[] = new byte[component_length];
			byte my_q_tmp[] = new byte[component_length];
			byte my_u_tmp[] = new byte[component_length];
			byte my_dp_tmp[] = new byte[component_length];
			byte my_dq_tmp[] = new byte[component_length];
			int current_index = 0;
			// toByteArray may begin with a zero sign byte, which is skipped. Exactly
			// component_length bytes are then copied, so a component array too short for that
			// makes arraycopy throw, and the call ends as InvalidKeyException.
			current_index = my_p_array[0] != 0 ? 0 : 1;
			System.arraycopy(my_p_array, current_index, my_p_tmp, 0,
					component_length);
			current_index = my_q_array[0] != 0 ? 0 : 1;
			System.arraycopy(my_q_array, current_index, my_q_tmp, 0,
					component_length);
			current_index = my_u_array[0] != 0 ? 0 : 1;
			System.arraycopy(my_u_array, current_index, my_u_tmp, 0,
					component_length);
			current_index = my_dp_array[0] != 0 ? 0 : 1;
			System.arraycopy(my_dp_array, current_index, my_dp_tmp, 0,
					component_length);
			current_index = my_dq_array[0] != 0 ? 0 : 1;
			System.arraycopy(my_dq_array, current_index, my_dq_tmp, 0,
					component_length);
			if (my_p_tmp.length != component_length
					|| my_q_tmp.length != component_length
					|| my_dp_tmp.length != component_length
					|| my_dq_tmp.length != component_length
					|| my_u_tmp.length != component_length)
			{
				System.out.println("invalidate key component length");
				throw new InvalidKeyException();
			}
			// Each component takes component_length + 3 bytes, a 3-byte prefix from setCRT plus
			// the value. With 64-byte components the header is 8 fixed bytes plus p and q, 142
			// bytes in all, and the data holds u, dp and dq in 201 bytes.
			byte rsaHeader[] = new byte[8 + (component_length + 3) * 2];
			byte rsaData[] = new byte[(component_length + 3) * 3];
			rsaHeader[0] = -62;
			rsaHeader[1] = 6;
			rsaHeader[2] = -63;
			rsaHeader[3] = 8;
			rsaHeader[4] = 48;
			rsaHeader[5] = 0x0;
			rsaHeader[6] = 0x0;
			rsaHeader[7] = 5;
			// size + 1 is cast to byte: 65 for 64-byte components, 33 for 32-byte ones.
			short size = (short) component_length;
			int offset = 8;
			setCRT(rsaHeader, offset, my_p_tmp, (byte) (size + 1), (byte) 0x0,
					component_length);
			offset += component_length + 3;
			setCRT(rsaHeader, offset, my_q_tmp, (byte) (size + 1), (byte) 0x0,
					component_length);
			offset = 0;
			setCRT(rsaData, offset, my_u_tmp, (byte) (size + 1),
					(byte) 0x0, component_length);
			offset += component_length + 3;
			setCRT(rsaData, offset, my_dp_tmp, (byte) (size + 1), (byte) 0x0,
					component_length);
			offset += component_length + 3;
			setCRT(rsaData, offset, my_dq_tmp, (byte) (size + 1), (byte) 0x0,
					component_length);

			// setup runs only after every component is built, so an unsupported key type fails
			// before the channel is allocated.
			setup();
			byte refBytes[] = ((PrivateKeyAlias) refKey).getAlias().getBytes();
			// 8 + 5 * 67 = 343 bytes for 64-byte components, or 183 for 32; either way it is
			// padded with 0xFF to 384 bytes and sent as 3 packets.
			byte key_buff[] = new byte[8 + 5 * (component_length + 3)];
			int final_count = 0;
			int cert_left = 0;
			int certcachep = 0;
			int cert_offset = 0;
			System.arraycopy(rsaHeader, 0, key_buff, 0, rsaHeader.length);
			System.arraycopy(rsaData, 0, key_buff, rsaHeader.length, rsaData.length);
			byte certcache[] = new byte[MAX_KEY];
			cert_left = certcache.length;
			certcachep = 0;
			System.arraycopy(key_buff, 0, certcache, 0, key_buff.length);
			for (int i = key_buff.length; i < certcache.length; i++)
				certcache[i] = -1;
			// send the padded key components in numbered packets
			for (; cert_left > 0; cert_left -= final_count)
			{
				cert_offset++;
				if (cert_left <= PACKET_SIZE)
					final_count = cert_left;
				else
					final_count = PACKET_SIZE;
				byte cardBuffer[] = new byte[final_count];
				System.arraycopy(certcache, certcachep, cardBuffer, 0,
						final_count);
				byte cardBuf[] = ServiceUtil.arrayJoin(pin, cardBuffer);
				// Same packet scheme as the certificate import, with instruction 0x38.
				ISOCommandAPDU cmd = new ISOCommandAPDU(ocf_codes
						.Select_RSAByte(), 0x38, 0, (byte) cert_offset,
						cardBuf);
				sendAPDU(cmd);
				certcachep += final_count;
			}

			// A length byte of 8 followed by the PIN, so the padded PIN must be at most 8 bytes or
			// arraycopy throws.
			byte cardBuf[] = new byte[9];
			cardBuf[0] = 8;
			System.arraycopy(pin, 0, cardBuf, 1, pin.length);
			ISOCommandAPDU command_apdu = new ISOCommandAPDU(
					ocf_codes.Select_RSAByte(), 
					ocf_codes.CREATE_PRIVKEY_Byte(), 0, 0, cardBuf, -1);
			sendAPDU(command_apdu);
			// verify the key: the card's signature of a PKCS#1-padded random
			// block must match the one computed here
			byte my_pkcs1[] = new byte[20];
			SecureRandom randomGen = null;
			try
			{
				randomGen = SecureRandom.getInstance("SHA1PRNG");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			randomGen.nextBytes(my_pkcs1);
			// For 64-byte components the block is 128 bytes: 00 01, 0xFF at indexes 2 to 106, 00
			// at 107, then the 20 random bytes at 108 to 127.
			int message_length = component_length + component_length;
			byte cardBuf_encryption[] = new byte[message_length];
			cardBuf_encryption[0] = 0;
			cardBuf_encryption[1] = 1;
			int temp_offset = 2;
			for (; temp_offset < (message_length - 1) - my_pkcs1.length; 
					temp_offset++)
				cardBuf_encryption[temp_offset] = -1;

			cardBuf_encryption[temp_offset++] = 0;
			System.arraycopy(my_pkcs1, 0, cardBuf_encryption, temp_offset,
					my_pkcs1.length);
			// The leading 00 keeps the BigInteger positive; modPow with d and n gives the value
			// the card's answer must match.
			BigInteger cardCacheBigInt = new BigInteger(cardBuf_encryption);
			BigInteger encrypted = cardCacheBigInt.modPow(my_d, my_moduls);
			byte encryptedArray[] = encrypted.toByteArray();
			// The card receives the PIN and the plain padded block under instruction 0x48, the
			// same instruction the signature service's sign sends.
			byte encryptedBuf[] = ServiceUtil.arrayJoin(pin,
					cardBuf_encryption);
			command_apdu = new ISOCommandAPDU(ocf_codes.Select_RSAByte(), 0x48,
					0, 0, encryptedBuf);
			byte responseData[] = sendAPDU(command_apdu).data();
			// A leading zero sign byte of the local result is skipped; each response byte must
			// equal the matching result byte, and the first mismatch throws InvalidKeyException.
			int index = encryptedArray[0] != 0 ? 0 : 1;
			for (int ii = 0; ii < responseData.length; ii++)
			{
				if (responseData[ii] != encryptedArray[ii + index])
				{
					System.out.println("bad key");
					throw new InvalidKeyException();
				}
			}

			System.out.println("good key");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println(e.getMessage());
			throw new InvalidKeyException(e.getMessage());
		}
		finally
		{
			releaseCardChannel();
		}
	}

	/**
	 * Records the status word, then passes it to OCFCardException.checkStatus, so a status that
	 * method rejects raises before the response is returned.
	 */
	public ResponseAPDU sendAPDU(ISOCommandAPDU apdu) throws OpenCardException
	{
		ResponseAPDU response;
		response = getCardChannel().sendCommandAPDU(apdu);
		apdu_status = response.sw();
		OCFCardException.checkStatus(response.sw());
		return response;
	}

	/**
	 * Writes a 3-byte prefix (-62, size1, size2) and then component_length bytes of value starting
	 * at offset, filling component_length + 3 bytes; callers advance offset by exactly that
	 * amount.
	 */
	private void setCRT(byte data[], int offset, byte value[], byte size1,
			byte size2, int component_length)
	{
		data[offset] = -62;
		data[offset + 1] = size1;
		data[offset + 2] = size2;
		System.arraycopy(value, 0, data, offset + 3, component_length);
	}

	/**
	 * Allocates the channel and selects the applet by AID unless the channel state already holds
	 * the same AIDBytes reference. Setting the state afterwards lets later calls on that channel
	 * skip the select. The imports release the channel in finally.
	 */
	public void setup() throws CardServiceException, CardTerminalException
	{
		allocateCardChannel();
		CardChannel m_channel = getCardChannel();
		if (m_channel.getState() == ocf_codes.AIDBytes())
			return;
		ISOCommandAPDU command_apdu = new ISOCommandAPDU(
				ocf_codes.Select_CLAByte(), 
				ocf_codes.Select_INSByte(), 4, 0,
				ocf_codes.AIDBytes());
		try
		{
			sendAPDU(command_apdu);
		}
		catch (OpenCardException e)
		{
			e.printStackTrace();
		}
		m_channel.setState(ocf_codes.AIDBytes());
	}

	/**
	 * Builds two uppercase hex digits per byte and parses them in base 16, so the result is never
	 * negative: {0x01, 0x00, 0x01} gives "010001", which is 65537.
	 */
	public BigInteger toBigInt(byte b[]) throws Exception
	{
		String strValue = new String("");
		for (int i = 0; i < b.length; i++)
		{
			int j = b[i] & 0xff;
			if (j < 16)
				strValue += "0";
			strValue += Integer.toHexString((int) b[i] & 0xff).toUpperCase();
		}

		return new BigInteger(strValue, 16);
	}
}
