/*
 * Runs client requests against card services and the OCF service by reflection, picking the
 * requested method by name and converting each text parameter to that method's declared parameter
 * type. For card services, dispatchCardService resolves the client and card handles named by the
 * first two parameters and checks the card's lock. It then opens the card service, swaps those two
 * parameters for the CardService and the stored PIN, and checks authorization. Finally it calls
 * invokeMethod and doPinProcessing and closes the card. createArgs reports an unknown handle
 * through the _status field, which invokeMethod clears before converting and checks afterwards.
 */
package com.sun.opencard.server;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFGlobals;
import com.sun.opencard.common.OCFParameters;
import com.sun.opencard.common.OCFReturnValues;
import com.sun.opencard.opt.security.CertificateAlias;
import com.sun.opencard.opt.security.PrivateKeyAlias;
import com.sun.opencard.service.ocf.OCFService;
import com.sun.opencard.utils.OCFUtils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import opencard.core.service.CardService;
import opencard.core.service.SmartCard;

/**
 * <TT>OCFDispatcher</TT> is a Helper class to process requests to 
 * different services. All requests are supported as methods of this class
 * along with the associated parameters contained within a Vector
 *
 */
public class OCFDispatcher {

    /**
     * Method name whose successful response makes doPinProcessing store the submitted PIN and the
     * caller's UID on the card handle.
     */
    private final String VALIDATE_AND_UNLOCK = "validateAndUnlock";
    /**
     * Method name whose successful response makes doPinProcessing clear the stored PIN.
     */
    private final String LOCK = "lock";
    private final String AUTHORIZE_METHOD_NAME = "authorize";
    /**
     * Set by createArgs when a client or card handle number matches no handle, and read by
     * invokeMethod right after conversion; null means no lookup failed.
     */
    private String _status = null;

    /**
     * Builds one argument per declared parameter type from the same position in vecArgs, so
     * vecArgs needs at least klass.length elements, otherwise elementAt throws and invokeMethod
     * reports a parameter error; a parameter type matching no branch below is passed as null.
     */
    private Object[] createArgs(Class klass[], Vector vecArgs) throws Exception {

        Object[] objArgs = new Object[klass.length];
        for (int j = 0; j < klass.length; j++) {

            Class c1 = klass[j];

            // Used only for its class, byte[], to test whether a parameter value arrived as raw
            // bytes.
            byte[] intExample = new byte[1];
            OCFParameters param = (OCFParameters) vecArgs.elementAt(j);
            Object obj = param.getValue();
            if (obj == null) {
                // the CardService and PIN that dispatchCardService inserts are not encoded
                obj = param.getRawValue();
            }

            if (obj == null) {
                objArgs[j] = null;
                continue;
            }

            // Byte values become a String in the platform default charset, so every branch below
            // can treat the value as text; for example the bytes of "42" with an int parameter
            // become Integer 42.
            if (intExample.getClass().isAssignableFrom(obj.getClass())) {
                obj = new String((byte[]) obj);
            }

            if ((c1.getName().equals("java.lang.Integer")) ||
                    (c1.getName().equals("int"))) {
                // A value that is not a number makes valueOf throw NumberFormatException, which
                // invokeMethod turns into a parameter error.
                objArgs[j] = Integer.valueOf((String) obj);
            } else if ((c1.getName().equals("java.lang.Long")) ||
                    (c1.getName().equals("long"))) {
                objArgs[j] = Long.valueOf((String) obj);
            } else if ((c1.getName().equals("java.lang.Float")) ||
                    (c1.getName().equals("float"))) {
                objArgs[j] = Float.valueOf((String) obj);
            } else if (c1.getName().equals("java.lang.String")) {
                // The literal text "null" stands for a null String argument.
                if (((String) obj).equals("null")) {
                    objArgs[j] = null;
                } else {
                    objArgs[j] = (String) obj;
                }
            } else if ((c1.getName().equals("java.lang.Boolean")) ||
                    (c1.getName().equals("boolean"))) {
                objArgs[j] = Boolean.valueOf((String) obj);
            } else if (c1.getName().equals("com.sun.opencard.server.OCFClientHandle")) {
                // The text is a client handle number; an unknown number leaves the argument null
                // and sets _status so the method is not invoked.
                objArgs[j] = OCFServer.getClientHandle(Long.parseLong((String) obj));
                if (objArgs[j] == null) {
                    _status = OCFConstants.OCF_INVALID_CLIENT;
                }

            } else if (c1.getName().equals("com.sun.opencard.server.OCFCardHandle")) {
                objArgs[j] = OCFServer.getCardHandle(Long.parseLong((String) obj));
                if (objArgs[j] == null) {
                    _status = OCFConstants.OCF_INVALID_CARD;
                }

            } else if (c1.getName().equals("opencard.core.service.CardService")) {
                // Only the CardService that dispatchCardService inserts reaches this branch as an
                // object rather than text.
                objArgs[j] = (CardService) obj;
            } else if (c1.getName().equals("[B")) {
                // Converts back to bytes in the default charset, so the round trip through String
                // at the top of the loop leaves byte values as they were.
                objArgs[j] = ((String) obj).getBytes();
            } else if (c1.getName().equals("opencard.opt.security.PrivateKeyRef")) {
                objArgs[j] = new PrivateKeyAlias((String) obj);
            } else if (c1.getName().equals("com.sun.opencard.opt.security.CertificateRef")) {
                objArgs[j] = new CertificateAlias((String) obj);
            } else if (c1.getName().equals("java.util.Hashtable")) {
                // Deserializes the text's bytes; the filter accepts only classes in java.util and
                // java.lang and rejects every other class.
                ByteArrayInputStream fi = new ByteArrayInputStream(((String) obj).getBytes());
                ObjectInputStream istream = new ObjectInputStream(fi);
                istream.setObjectInputFilter(
                        ObjectInputFilter.Config.createFilter("java.util.*;java.lang.*;!*"));
                objArgs[j] = istream.readObject();
            }
        }
        return (objArgs);
    }

    /**
     * Returns an OCFReturnValues string in every case: on failure the status says why, and on
     * success it is the invoked method's response after PIN processing.
     */
    public String dispatchCardService(String serviceName, String inMethodName, String userId, Vector vec) {

        SmartCard card = null;

        // Stored before anything else because isAuthorized and doPinProcessing read the current
        // UID back from OCFGlobals.
        OCFGlobals.storeCurrentUID(userId);

        String methodName = inMethodName;

        try {
            // The first parameter is the client handle number as text; a non-numeric value throws
            // and is reported as OCF_EXCEPTION by the catch below.
            String classHandle = new String(((OCFParameters) vec.elementAt(0)).getValue());

            OCFClientHandle oClientHandle =
                    OCFServer.getClientHandle(Long.parseLong(classHandle));

            if (oClientHandle == null) {
                return ((new OCFReturnValues(OCFConstants.OCF_INVALID_CLIENT, null)).getReturnValues());
            }

            classHandle = new String(((OCFParameters) vec.elementAt(1)).getValue());

            OCFCardHandle oCardHandle =
                    OCFServer.getCardHandle(Long.parseLong(classHandle));

            if (oCardHandle == null) {
                return ((new OCFReturnValues(OCFConstants.OCF_INVALID_CARD, null)).getReturnValues());
            }

            // Passes when the card is unlocked or locked by this same client.
            if (!oCardHandle.isAccessGranted(oClientHandle)) {
                return ((new OCFReturnValues(OCFConstants.OCF_CARD_LOCKED, null)).getReturnValues());
            }

            // The INT_ class supplies the methods that are invoked and the authorize check; the
            // plain service class is only the type of card service requested from the card.
            Class klass1 = OCFUtils.getClass("INT_" + serviceName, "cardservicelocations");
            Object oInstance1 = klass1.newInstance();

            Class klass = OCFUtils.getClass(serviceName, "cardservicelocations");

            card = oCardHandle.getSmartCard();

            if (card == null) {
                OCFDebug.debugln("OCFDispatcher: card is NULL");
                return ((new OCFReturnValues(OCFConstants.OCF_NOCARD, null)).getReturnValues());
            }

            CardService CS = OCFUtils.getCardService(card, klass,
                    oCardHandle);
            if (CS == null) {
                OCFDebug.debugln("OCFDispatcher: cardService is NULL");
                // Every return after the card is obtained closes it first.
                card.close();
                return ((new OCFReturnValues(OCFConstants.OCF_SERVICE_NOT_SUPPORTED, null)).getReturnValues());
            }

            // Removing index 0 twice drops both handle parameters, because the second shifts to
            // index 0 after the first removal.
            vec.removeElementAt(0);
            vec.removeElementAt(0);

            // After these inserts the invoked method's first two parameters receive the
            // CardService and the PIN; the false flag leaves them as raw values that createArgs
            // reads through getRawValue.
            vec.insertElementAt(new OCFParameters("Object", CS, false), 0);

            String pin = oCardHandle.getPin();
            if (pin == null) {
                // A card handle with no PIN yet passes an empty string instead of null.
                pin = new String("");
            }

            vec.insertElementAt(new OCFParameters("String", pin, false), 1);

            // A user id of "-1" skips the authorize check entirely.
            if (!userId.equals("-1")) {
                boolean isAuth = isAuthorized(klass1, oInstance1, CS,
                        oCardHandle);
                if (!isAuth) {
                    card.close();
                    return ((new OCFReturnValues(OCFConstants.OCF_UNAUTHORIZED_ACCESS, null)).getReturnValues());
                }
            }

            String respond = invokeMethod(klass1, oInstance1, serviceName, methodName, vec);

            // Runs on vec after the swap, so for validateAndUnlock the PIN it stores is the first
            // caller argument after the inserted CardService and PIN.
            respond= doPinProcessing(methodName, respond, oCardHandle, vec);

            // only release a card after a connection was opened.
            card.close();

            OCFDebug.debugln("OCFDispatcher returning:: " + respond);
            return (respond);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (card != null) {
                    card.close();
                }
            } catch (Exception e1) {
                // If closing the card also fails, that error's message is reported instead of the
                // original one.
                return ((new OCFReturnValues(OCFConstants.OCF_EXCEPTION, e1.getMessage())).getReturnValues());
            }
            return ((new OCFReturnValues(OCFConstants.OCF_EXCEPTION, e.getMessage())).getReturnValues());
        }
    }

    /**
     * Calls the method on a new OCFService for each request with the parameters exactly as
     * received, with no handle, lock or authorization checks.
     */
    public String dispatchOCFService(String serviceName, String inMethodName, String userId, Vector vec) {

        OCFService oInstance1 = new OCFService();

        OCFGlobals.storeCurrentUID(userId);
        String methodName = inMethodName;

        String respond =
                invokeMethod((oInstance1.getClass()), oInstance1, serviceName, methodName, vec);

        return (respond);
    }


    /**
     * Success is detected by finding the OCF_SUCCESS text anywhere in the response string.
     */
    private String doPinProcessing(String method, String respond,
                                   OCFCardHandle cardHandle,
                                   Vector vec) throws Exception {

        OCFReturnValues ocfRet = new OCFReturnValues(OCFConstants.OCF_SUCCESS, null);

        OCFDebug.debugln("doPinProcessing : method : " + method);
        if (method.equals(VALIDATE_AND_UNLOCK)) {
            if (respond.indexOf(OCFConstants.OCF_SUCCESS) != -1) {
                OCFDebug.debugln("doPinProcessing setting Pin");
                // setPin also records the validation time that getTimeSinceLastValidation measures
                // from.
                cardHandle.setPin(new String(((OCFParameters) vec.elementAt(2)).getValue()));
                // The root user's id is never stored as the card's UID.
                if ((OCFGlobals.getCurrentUID() != null) &&
                        (!OCFGlobals.getCurrentUID().equals(OCFConstants.ROOT_USER))) {
                    cardHandle.setUID(OCFGlobals.getCurrentUID());
                }

                // Replaces the method's own response with a plain success value, so any data it
                // returned is not passed on.
                return ocfRet.getReturnValues();
            }
        }
        // A successful lock clears the PIN that validateAndUnlock stored.
        if (method.equals(LOCK) && respond.indexOf(OCFConstants.OCF_SUCCESS) != -1) {
            cardHandle.setPin(null);
        }
        // Responses to other methods, and failed ones, are passed through unchanged.
        return (respond);
    }

    /**
     * Uses the first public method in klass with a matching name, inherited ones included;
     * getMethods returns methods in no guaranteed order, so with overloads which one is chosen is
     * not fixed.
     */
    protected String invokeMethod(Class klass, Object oInstance, String serviceName, String methodName, Vector vec) {

        String respond = null;
        Method[] methods = klass.getMethods();

        boolean isFoundMethod = false;
        // Cleared here so a failed handle lookup from an earlier request does not block this one.
        _status = null; //Generic, is set when exception occurs

        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(methodName)) {
                isFoundMethod = true;

                Object[] objArgs = null;

                Class[] toClass = methods[i].getParameterTypes();
                try {
                    objArgs =
                            createArgs(toClass, vec);
                } catch (Exception e) {
                    e.printStackTrace();
                    return ((new OCFReturnValues(OCFConstants.OCF_PARAMETER_ERROR, null)).getReturnValues());
                }
                // An unknown client or card handle is reported with its own status instead of
                // invoking the method with a null handle.
                if (_status != null) {
                    return ((new OCFReturnValues(_status, null)).getReturnValues());
                }

                try {
                    respond = (String) methods[i].invoke(oInstance, objArgs);
                } catch (InvocationTargetException ite) {
                    // Reports the exception the invoked method threw, not the reflection wrapper.
                    return ((new OCFReturnValues(OCFConstants.OCF_EXCEPTION, ite.getTargetException().toString())).getReturnValues());
                } catch (IllegalAccessException iae) {
                    return ((new OCFReturnValues(OCFConstants.OCF_EXCEPTION, iae.getMessage())).getReturnValues());
                }
                break;
            }
        }

        if (!isFoundMethod) {
            return ((new OCFReturnValues(OCFConstants.OCF_EXCEPTION, "No such Method Found :: " + methodName)).getReturnValues());
        }

        return (respond);
    }

    /**
     * The authorize method, if present, receives the CardService, the UID stored on the card
     * handle, the current caller's UID and the text "authorize"; any exception it throws reaches
     * dispatchCardService's catch and becomes OCF_EXCEPTION.
     */
    private boolean isAuthorized(Class klass, Object oInstance,
                                 CardService cardservice,
                                 OCFCardHandle oCardHandle) throws
            Exception {

        OCFDebug.debugln("In isAuthorized");

        Boolean isAuth = new Boolean("false");

        Object[] objArgs = new Object[4];
        objArgs[0] = cardservice;
        objArgs[1] = oCardHandle.getUID();
        objArgs[2] = OCFGlobals.getCurrentUID();
        objArgs[3] = AUTHORIZE_METHOD_NAME;
        Method[] methods = klass.getMethods();
        boolean isFoundMethod = false;

        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(AUTHORIZE_METHOD_NAME)) {
                isFoundMethod = true;

                // The result is cast to Boolean, so authorize must return a boolean.
                isAuth = (Boolean) methods[i].invoke(oInstance, objArgs);
                break;
            }
        }
        // services without an authorize method allow access
        if (!isFoundMethod) {
            isAuth = new Boolean("true");
        }
        return (isAuth.booleanValue());
    }
}
