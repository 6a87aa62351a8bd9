package com.sun.opencard.server;

/** 
 * Public class OCPair binds an instance <TT>OCFCardHandle</TT> to an owner 
 * <TT>OCFClientHandle</TT>.
 */


public class OCFPair {
    private OCFClientHandle _clientHandle;
    private OCFCardHandle _cardHandle;

    /**
     * Holds the two references as given. Pairing them does not lock the card or update the
     * client's locked-card table.
     */
    public OCFPair(OCFClientHandle ch, OCFCardHandle ph) {
        _clientHandle = ch;
        _cardHandle = ph;
    }

    /**
     * Returns a <TT>OCFCardHandle</TT> bound to a client.
     * @return the <TT>OCFCardHandle</TT> bounded to a client.<BR>
     */
    public OCFCardHandle getCardHandle() {
        return _cardHandle;
    }

    /**
     * Returns the <TT>OCFClientHandle</TT> bound the the <TT>OCFCardHandle</TT>.
     * @return the <TT>OCFClientHandle</TT> bounded to the card.<BR>
     */
    public OCFClientHandle getClientHandle() {
        return _clientHandle;
    }

    /**
     * Returns a string representation of the <TT>OCFPair</TT>.
     * @return  a string that represents the <TT>OCFPair</TT>.<BR>
     */
    public String toString() {
        String st = "";

        st += "Client handle   = " + _clientHandle;
        st += "\nCard handle  = " + _cardHandle;
        return st;
    }

}
