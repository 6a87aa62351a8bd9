package com.sun.opencard.common;

import com.sun.opencard.utils.OCFUtils;

import java.io.IOException;

//
// The OCFParameters class allows us to keep track of the parameters
// which are sent or received by the OCF server.  
//

public class OCFParameters
{
    // <private data>

    private String _type;

    // The raw value, or the encoded string if _encoded is set
    private Object _value;

    /**
     * Decides which getter returns data: getRawValue when false, getValue when true. The other
     * getter returns null.
     */
    private boolean _encoded;

    // </private data>

    // <constructors>

    public OCFParameters(String type, Object value, boolean encoded) {
	_type = type;
	_value = value;
	_encoded = encoded;
    }

    // </constructors>


    // <access methods>

    public String getType() {
	return _type;
    }

    public Object getRawValue()
	throws IOException
    {
	if (_encoded) return null;
	return _value;
    }

    public byte[] getValue()
	throws IOException
    {
	// When encoded, _value must be a String or this cast throws.
	if (_encoded) return OCFUtils.decodeParams((String)_value);
	else return null;
    }

    // </access methods>


    public String toString() {

	// Shows _value as stored, which is the encoded text when _encoded is set.
	String output = "";
	output += "\nParam Type = " + _type;
	output += "\nParam Value = " + _value;
	output += "\nIs Encoded = " + _encoded;

	return output;
    }
}
