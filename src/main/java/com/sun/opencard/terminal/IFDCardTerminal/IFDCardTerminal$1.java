/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.sun.opencard.terminal.IFDCardTerminal;

class IFDCardTerminal$1
{
}
