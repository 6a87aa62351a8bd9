/*
 * Empty package-private class declaring no fields, constructors or methods.
 */
package com.sun.opencard.common;

class OCFDebug$1
{
}
