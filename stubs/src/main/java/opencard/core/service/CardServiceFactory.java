/*
 * Stand-in for the OpenCard Framework (not served by any registry), written
 * from this project's calls only: says which cards a family knows and which
 * card service classes it offers for them.
 */
package opencard.core.service;

import java.util.Enumeration;

import opencard.core.terminal.CardID;

public abstract class CardServiceFactory {
    public abstract String getName();

    public abstract boolean knows(CardID cardID);

    public abstract boolean knows(String aid);

    public abstract Enumeration cardServiceClasses(CardID cardID);
}
