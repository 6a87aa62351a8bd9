package com.sun.opencard.service.payflex;

public interface PayFlexConstants {
	
	/**
	 * Channel-state marker holding the sixteen bytes 0x00 to 0x0f. The pin and pass-through
	 * services compare the channel state to this array with ==, so the marker is this array
	 * instance, not its contents.
	 */
	public static final byte[] payflexAccessAID       = buildPayflexAccessAID();
    public static final byte transportKey[] = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

    /**
     * Verify command with a 5-byte header (CLA, INS, P1, P2, Lc) and 8 data bytes, 13 in all. Lc
     * must stay 0x08 to match the data.
     */
    public static final byte[] verifyTransportKey      = buildVerifyTransportKey();
	public static final byte[] selectPasswordFile      = buildSelectPasswordFile();
	public static final byte[] selectCalcFile          = buildSelectCalcFile();
	public static final byte[] selectUserFile          = buildSelectUserFile();
	public static final byte[] selectDedicatedFile     = buildSelectDedicatedFile();
	public static final byte[] selectRoot              = buildSelectRoot();
	public static final byte[] selectPinFile           = buildSelectPinFile();
	
	public static final byte[] createDedicatedFile     = buildCreateDedicatedFile();
	public static final byte[] createUserFile          = buildCreateUserFile();
	public static final byte[] writeBlankRecord        = buildWriteBlankRecord();
	public static final byte[] createPasswordFile      = buildCreatePasswordFile();
	public static final byte[] writePasswordFile       = buildWritePasswordFile();
	public static final byte[] createPinFile           = buildCreatePinFile();
	public static final byte[] writePinFile            = buildWritePinFile();
	

	/**
	 * Class byte placed in the first header byte of the commands built in PayFlexPinCardService.
	 */
	public static final byte CC_CLA              = (byte)0x00;
	public static final byte USER_CLA            = (byte)0x00;

	/**
	 * Key id sent in the fourth header byte of VERIFY KEY and CHANGE KEY by PayFlexPinCardService.
	 */
	public static final byte PIN_KEY             = (byte)0x10;
	public static final byte DEFAULT_KEY         = (byte)0x00;

	/**
	 * Each file ID is two bytes, high byte first, so 0x3f, 0x00 addresses file 3F00. The select
	 * and create commands below repeat these pairs literally, so a change here must be made there
	 * too.
	 */
	public static final byte ROOT_FILE_ID1       = (byte)0x3f;
	public static final byte ROOT_FILE_ID2       = (byte)0x00;
	
	public static final byte DEDICATED_FILE_ID1  = (byte)0x5f;
	public static final byte DEDICATED_FILE_ID2  = (byte)0x00;

	public static final byte USER_FILE_ID1       = (byte)0x5f;
	public static final byte USER_FILE_ID2       = (byte)0x30;

	public static final byte PASSWORD_FILE_ID1   = (byte)0x5f;
	public static final byte PASSWORD_FILE_ID2   = (byte)0x40;

	public static final byte CALC_FILE_ID1       = (byte)0x00;
	public static final byte CALC_FILE_ID2       = (byte)0x01;

	public static final byte PIN_FILE_ID1        = (byte)0x5f;
	public static final byte PIN_FILE_ID2        = (byte)0x10;

	public static final byte ABSOLUTE_MODE       = (byte)0x04;

	public static final byte USERNAME_RECORD     = (byte)0x01;
	public static final byte USERUID_RECORD      = (byte)0x02;
	public static final byte APPTYPE_RECORD      = (byte)0x03;

	public static final byte PASSWORD_RECORD     = (byte)0x01;

	public static final byte DESKEY_RECORD       = (byte)0x01;

	public static final byte READ_RECORD         = (byte)0xB2;
	public static final byte UPDATE_RECORD       = (byte)0xDC;
	public static final byte WRITE_RECORD        = (byte)0xD2;

	public static final byte SELECT_FILE         = (byte)0xA4;
	public static final byte CREATE_FILE         = (byte)0xE0;

	public static final byte VERIFY_KEY          = (byte)0x20;
	public static final byte CHANGE_KEY          = (byte)0x24;

	public static final byte GET_USERPASS        = (byte)0x56;
	public static final byte SET_USERPASS        = (byte)0x58;
	public static final byte GET_USERUID         = (byte)0x52;
	public static final byte SET_USERUID         = (byte)0x54;

	public static final byte VALIDATE_USER_PIN   = (byte)0x36;
	public static final byte CHANGE_USER_PIN     = (byte)0x38;
	public static final byte SET_USER_PIN        = (byte)0x3a;

	public static final byte INTERNAL_AUTHENTICATE = (byte)0x88;
	/**
	 * Sent by PayFlexPinCardService when a response has SW1 0x9f, with Le set to that response's
	 * SW2.
	 */
	public static final byte GET_RESPONSE          = (byte)0xc0;
	public static final byte NOT_IMPLEMENTED       = (byte)0x00;

	/**
	 * A short, unlike the byte lengths below.
	 */
	public static final short CHALLENGE_LENGTH   = 0x08;

	public static final byte ID_LENGTH           = 0x10;

	public static final byte USERNAME_LENGTH     = 0x08;
	public static final byte PASSWORD_LENGTH     = 0x08;
	public static final byte APPTYPE_LENGTH      = 0x08;
	public static final byte USERUID_LENGTH      = 0x08;
	public static final byte DEFAULT_LENGTH      = 0x08;
	public static final byte USER_PIN_LENGTH     = 0x08;

	/**
	 * Status word given to OCFCardException when a PIN longer than 8 bytes is refused before
	 * anything is sent.
	 */
	public static final short SW_EXCEED_MAX_LENGTH = (short)0x9106;
	
	/**
	 * The 16 bytes run 0x00 to 0x0f in order, one value per index.
	 */
	public static byte[] buildPayflexAccessAID(){
		byte [] app = new byte[16];

		app[0] =  (byte)0x00;
		app[1] =  (byte)0x01;
		app[2] =  (byte)0x02;
		app[3] =  (byte)0x03;
		app[4] =  (byte)0x04;
		app[5] =  (byte)0x05;
		app[6] =  (byte)0x06;
		app[7] =  (byte)0x07;
		app[8] =  (byte)0x08;
		app[9] =  (byte)0x09;
		app[10] =  (byte)0x0a;
		app[11] =  (byte)0x0b;
		app[12] =  (byte)0x0c;
		app[13] =  (byte)0x0d;
		app[14] =  (byte)0x0e;
		app[15] =  (byte)0x0f;
	
		return app;
	}
    	
	/**
	 * Data is 8 bytes, so the array is 5 + 8 = 13.
	 */
	static byte[]buildVerifyTransportKey(){

		//	Verify Transport Key Script
		byte[] app = new byte[13];

		// CLA
		app[0] = (byte)0x00;
		// INSTRUCTION
		app[1] = (byte)0x20;
		// KEY ID
		app[2] = (byte)0x00;
		// KEY VARIANT
		app[3] = (byte)0x00;
		// DATA LENGTH
		app[4] = (byte)0x08;
		// DATA 
		app[5] = (byte)0x00;
		// Data bytes 6 to 12 complete the 8 bytes counted by Lc.
		app[6] = (byte)0x00;
		app[7] = (byte)0x00;
		app[8] = (byte)0x00;
		app[9] = (byte)0x00;
		app[10] = (byte)0x00;
		app[11] = (byte)0x00;
		app[12] = (byte)0x00;

		return app;
	}

	/**
	 * Every select command is 7 bytes: a 5-byte header with Lc 0x02, then the two file-ID bytes.
	 * Here the ID is PASSWORD_FILE_ID1/2.
	 */
	static byte[]buildSelectPasswordFile(){

		//	Select PASSWORD File Script
		byte[] app = new byte[7];

		//	CLA
		app[0] = (byte)0x0;
		// INSTRUCTION
		app[1] = (byte)0xa4;
		// PARAM1
		app[2] = (byte)0x00;
		// PARAM2
		app[3] = (byte)0x00;
		//	LENGTH
		app[4] = (byte)0x02;
		// ID1
		app[5] = (byte)0x5f;
		// ID2 
		app[6] = (byte)0x40;

		return app;
	}

	/**
	 * ID bytes match CALC_FILE_ID1/2.
	 */
	static byte[]buildSelectCalcFile(){

		//	Select CALC File Script
		byte[] app = new byte[7];

		//	CLA
		app[0] = (byte)0x0;
		// INSTRUCTION
		app[1] = (byte)0xa4;
		// PARAM1
		app[2] = (byte)0x00;
		// PARAM2
		app[3] = (byte)0x00;
		//	LENGTH
		app[4] = (byte)0x02;
		// ID1
		app[5] = (byte)0x00;
		// ID2 
		app[6] = (byte)0x01;

		return app;
	}


	/**
	 * ID bytes match USER_FILE_ID1/2.
	 */
	static byte[]buildSelectUserFile(){

		//	Select USER File Script
		byte[] app = new byte[7];

		//	CLA
		app[0] = (byte)0x0;
		// INSTRUCTION
		app[1] = (byte)0xa4;
		// PARAM1
		app[2] = (byte)0x00;
		// PARAM2
		app[3] = (byte)0x00;
		//	LENGTH
		app[4] = (byte)0x02;
		// ID1
		app[5] = (byte)0x5f;
		// ID2 
		app[6] = (byte)0x30;

		return app;
	}

	/**
	 * ID bytes match DEDICATED_FILE_ID1/2. PayFlexPinCardService builds the same bytes itself.
	 */
	static byte[]buildSelectDedicatedFile(){

		//	Select DEDICATED File Script
		byte[] app = new byte[7];

		//	CLA
		app[0] = (byte)0x00;
		// INSTRUCTION
		app[1] = (byte)0xa4;
		// PARAM1
		app[2] = (byte)0x00;
		// PARAM2
		app[3] = (byte)0x00;
		//	LENGTH
		app[4] = (byte)0x02;
		// ID1
		app[5] = (byte)0x5f;
		// ID2 
		app[6] = (byte)0x00;
	
		return app;
	}
 
 
	/**
	 * ID bytes match ROOT_FILE_ID1/2. PayFlexPinCardService builds the same bytes itself.
	 */
	static byte[]buildSelectRoot(){

		//	Select ROOT File Script
		byte[] app = new byte[7];

		//	CLA
		app[0] = (byte)0x00;
		// INSTRUCTION
		app[1] = (byte)0xa4;
		// PARAM1
		app[2] = (byte)0x00;
		// PARAM2
		app[3] = (byte)0x00;
		//	LENGTH
		app[4] = (byte)0x02;
		// ID1
		app[5] = (byte)0x3f;
		// ID2 
		app[6] = (byte)0x00;
	
		return app;
	}
	
	/**
	 * ID bytes match PIN_FILE_ID1/2.
	 */
	static byte[]buildSelectPinFile(){

		byte[] app = new byte[7];

		//	CLA
		app[0] = (byte)0x0;
		// INSTRUCTION
		app[1] = (byte)0xa4;
		// PARAM1
		app[2] = (byte)0x00;
		// PARAM2
		app[3] = (byte)0x00;
		//	LENGTH
		app[4] = (byte)0x02;
		// ID1
		app[5] = (byte)0x5f;
		// ID2 
		app[6] = (byte)0x10;

		return app;
	}

	/**
	 * Create command with 9 data bytes (Lc 0x09), so the array is 5 + 9 = 14. The file ID in bytes
	 * 7 and 8 matches DEDICATED_FILE_ID1/2.
	 */
	static byte[]buildCreateDedicatedFile(){

		//	Create DEDICATED File Script
		byte[] app = new byte[14];

		//	CLA
		app[0] = (byte)0x00;
		// INSTRUCTION
		app[1] = (byte)0xE0;
		// PARAM1
		app[2] = (byte)0x00;
		// PARAM2
		app[3] = (byte)0x00;
		// LENGTH
		app[4] = (byte)0x09;
		// P1 : FILE ATTRIBUTE
		app[5] = (byte)0x00;
		// P2 : FILE ATTRIBUTE
		app[6] = (byte)0x7c; /* Delete = ON, upd=off, rd=off, wr=off */
		// FILE ID 1
		app[7] = (byte)0x5f;
		// FILE ID 2 
		app[8] = (byte)0x00;
		//	Dedicated File
		app[9] = (byte)0x38;
		//	No Emnploy 
		app[10] = (byte)0x00;
		//	Public 
		app[11] = (byte)0x00;
		//	No Block Code 
		app[12] = (byte)0x00;
		//	Not free Space
		app[13] = (byte)0x00;


		return app;
	}
           
	/**
	 * Create command with 11 data bytes (Lc 0x0B), 5 + 11 = 16. The file ID matches
	 * USER_FILE_ID1/2.
	 */
	static byte[]buildCreateUserFile(){

		byte[] app = new byte[16];

		//	CLA
		app[0] = (byte)0x00;
		// INSTRUCTION
		app[1] =(byte)0xE0;
		// PARAM1
		app[2] = (byte)0x00;
		// PARAM2
		app[3] = (byte)0x00;
		//	LENGTH
		app[4] = (byte)0x0B;
		// P1
		app[5] =(byte)0x00;
		// P2
		app[6] = (byte)0x18; /* Delete = OFF, upd=on, rd=off, wr=off */
		// ID1
		app[7] = (byte)0x5f;
		// ID2
		app[8] = (byte)0x30;
		// Pason
		app[9] = (byte)0x02;
		//	Write Sec  
		app[10] = (byte)0x01;
		//	READ Sec
		app[11] = (byte)0x00; /*  Password */
		//	Key File
		app[12] = (byte)0x00;
		//  Result File
		app[13] = (byte)0x00;
		//	Fixed File
		app[14] = (byte)0x08;
		//  No free space
		app[15] = (byte)0x00;

		return app;
	}
    
     
	/**
	 * Instruction 0xd2 is WRITE_RECORD. P1 carries the record number.
	 */
	static byte[]buildWriteBlankRecord(){

		byte[] app = new byte[13];

		//	CLA
		app[0] = (byte)0x00;
		// INSTRUCTION *** WRITE RECORD
		app[1] = (byte)0xd2;
		// PARAM1 -- RECORD NUMBER
		app[2] = (byte)0x00;
		// PARAM2 *** ABSOLUTE ADDRESSING
		app[3] = (byte)0x02;
		//	LENGTH
		app[4] = (byte)0x08;
		// DATA
		app[5] = (byte)0x4a; 
		app[6] = (byte)0x41; 
		app[7] = (byte)0x4d; 
		app[8] = (byte)0x45; 
		app[9] = (byte)0x53; 
		app[10] = (byte)0x00; 
		app[11] = (byte)0x00; 
		app[12] = (byte)0x00; 

		return app;
	}

	
	 /**
	  * Same 16-byte create layout as the user file, with the ID of PASSWORD_FILE_ID1/2.
	  */
	 static byte[]buildCreatePasswordFile(){

		byte[] app = new byte[16];

		//	CLA
		app[0] = (byte)0x00;
		// INSTRUCTION
		app[1] =(byte)0xE0;
		// PARAM1
		app[2] = (byte)0x00;
		// PARAM2
		app[3] = (byte)0x00;
		//	LENGTH
		app[4] = (byte)0x0B;
		// P1
		app[5] =(byte)0x00;
		// P2
		app[6] = (byte)0x08; 
		// ID1
		app[7] = (byte)0x5f;
		// ID2
		app[8] = (byte)0x40;
		// Pason
		app[9] = (byte)0x02;
		//	Write Sec 
		app[10] = (byte)0x11;
		//	READ Sec
		app[11] = (byte)0x00; 
		//	Key File
		app[12] = (byte)0x00;
		//  Result File
		app[13] = (byte)0x00;
		//	Fixed File
		app[14] = (byte)0x08;
		//  No free space
		app[15] = (byte)0x00;
    
		return app;
	}


	/**
	 * Instruction 0xd2 is WRITE_RECORD.
	 */
	static byte[]buildWritePasswordFile(){

		//	Write Password File Script
		byte[] app = new byte[13];

		//	CLA
		app[0] = (byte)0x00;
		// INSTRUCTION
		app[1] = (byte)0xd2;
		// PARAM1
		app[2] = (byte)0x00;
		// PARAM2
		app[3] = (byte)0x02;
		//	LENGTH
		app[4] = (byte)0x08;
		// DATA 
		app[5] = (byte)0x00;
		app[6] = (byte)0x00;
		app[7] = (byte)0x00;
		app[8] = (byte)0x00;
		app[9] = (byte)0x00;
		app[10] = (byte)0x00;
		app[11] = (byte)0x00;
		app[12] = (byte)0x00;

		return app;
	}

      
	/**
	 * Same 16-byte create layout, with the ID of PIN_FILE_ID1/2.
	 */
	static byte[]buildCreatePinFile(){

		byte[] app = new byte[16];

		//	CLA
		app[0] = (byte)0x00;
		// INSTRUCTION
		app[1] =(byte)0xE0;
		// PARAM1
		app[2] = (byte)0x00;
		// PARAM2
		app[3] = (byte)0x00;
		//	LENGTH
		app[4] = (byte)0x0B;
		// P1
		app[5] =(byte)0x00;
		// P2
		app[6] = (byte)0x0a; 
		// ID1
		app[7] = (byte)0x5f;
		// ID2
		app[8] = (byte)0x10;
		// Pason
		app[9] = (byte)0x22;
		//	Write Sec
		app[10] = (byte)0xf1;
		//	READ Sec
		app[11] = (byte)0x0f;
		//	Key File
		app[12] = (byte)0x00;
		//  Result File
		app[13] = (byte)0x00;
		//	Fixed File
		app[14] = (byte)0x0a;
		//  No free space
		app[15] = (byte)0x00;

		return app;
	}


	/**
	 * Lc 0x0a counts the ten data bytes, so the array is 5 + 10 = 15.
	 */
	static byte[]buildWritePinFile(){

		byte[] app = new byte[15];
		// CLA
		app[0] = (byte)0x00;
		// INSTRUCTION
		app[1] = (byte)0xd2;
		// PARAM1
		app[2] = (byte)0x00;
		// PARAM2
		app[3] = (byte)0x02;
		//	LENGTH

		app[4] = (byte)0x0a;
		// DATA 
		app[5] = (byte)0x0f;
		app[6] = (byte)0x24;
		app[7] = (byte)0x24;
		app[8] = (byte)0x24;
		app[9] = (byte)0x24;
		app[10] = (byte)0x6a;
		app[11] = (byte)0x61;
		app[12] = (byte)0x76;
		app[13] = (byte)0x61;
		app[14] = (byte)0x7F;

		return app;
	}
}
