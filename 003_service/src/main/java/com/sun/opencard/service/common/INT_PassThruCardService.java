package com.sun.opencard.service.common;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFReturnValues;

import opencard.core.service.CardService;
import opencard.core.terminal.ResponseAPDU;

// Helper class for talking to the CardService


public class INT_PassThruCardService {    


    public boolean authorize (CardService c,String owner, String currentOwnerID, String uid) {  
        try {
            OCFDebug.debugln("INT_PassThruCardService::Invoking PassThruCardService");
            OCFDebug.debugln(" method with owner =  " + owner + 
                             " currentUID = " + currentOwnerID);
           
            return ServiceUtil.authorize(c, owner, currentOwnerID, uid);
                  
        } catch (Exception ex) {
            return false;
        }
    }

    public String sendCommandAPDU (CardService cs,String owner, byte[] a) throws Exception {
        OCFReturnValues retValue = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);
        System.out.print("INT_PassThruCardService::Invoking PassThruCardService");

        byte[] buff;
        try {   
            PassThruCardService ps = (PassThruCardService) cs;
            ResponseAPDU resp = ps.sendCommandAPDU(a);
            OCFCardException.checkStatus(resp.sw());
            buff = resp.data();
        } catch (Exception E) {
            retValue.setMessage(E.getMessage());
            retValue.setStatus(OCFConstants.OCF_EXCEPTION);
            return retValue.getReturnValues();
        }
        retValue.addReturnParam("responseData",
                                ServiceUtil.toHexString(buff));
        return retValue.getReturnValues();
    }
   
}
