package com.sun.opencard.common;

import com.sun.opencard.utils.OCFUtils;

import java.util.Vector;

/**
* This class is used to collect return values.
* It holds a return status, a message and a list of
* return values. These values are then converted into a string
* of name=value lines.
*/
                            
public class OCFReturnValues 
{
        String _message = null;
        String _status = null;
        Vector _params = new Vector();
		
        public OCFReturnValues ()
        {
        }
    	
        public OCFReturnValues (String status, String msg)
        {
                _status = status;
                _message = msg;
        }
        
        public void setStatus(String status)
        {
                _status = status;
        }

        public String getStatus()
        {
                return _status;
        }

        public void setMessage(String msg)
        {
                _message = msg;
        }

// XXX I think we could parameterize this method further.

	public void addReturnParam(String paramName, String paramValue) 
	    throws Exception
        {
        	String post_value = paramValue;
        	post_value = OCFUtils.encodeParams(paramValue);
        	_params.addElement(new ParamObject(paramName, post_value ));
        }

        public String getReturnValues ()
        {
        	String s = "";
        	s += "OCFstatus=" + _status + "\n";
        	for (int index =0; index < _params.size(); index++) {
                        ParamObject p = (ParamObject) _params.elementAt(index);
                        String name = p.getName();
                        String value = p.getValue();
                        s += name + "=" + value + "\n";
                }
        	if (_status.equals( OCFConstants.OCF_EXCEPTION )) 
                      s += "OCFmsg= " + _message + "\n";
        	return s;
        }

}
