package com.sun.opencard.service.common;

import com.sun.opencard.server.OCFCardHandle;

import opencard.core.service.CardService;

/**
 * INT_CardService is the server-side class behind an INT_xx class.
 *
 */
public abstract class INT_CardService {

    protected INT_CardService() {
    }

    /**
     * setCardHandle sets the card handle to which it belongs
     */
    public void setCardHandle(OCFCardHandle card) {
        this.card = card;
    }

    public void setUID(long uid) { this.uid = uid; }

    /**
     * setCardService saves the specific CardService in this class.
     */
    public abstract void setCardService(CardService service);


    protected OCFCardHandle card;
    protected long uid;
}
