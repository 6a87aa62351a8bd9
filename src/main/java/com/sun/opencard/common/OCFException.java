/*
 * Checked exception carrying a message; getMessage returns the superclass message.
 */
package com.sun.opencard.common;

public class OCFException extends Exception
{
	public OCFException (String msg)
	{
		super( msg );
	}

	public String getMessage()
	{
		return super.getMessage();
	}
}
