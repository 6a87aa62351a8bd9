/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.sun.opencard.server;

class OCFServer$1 {}
