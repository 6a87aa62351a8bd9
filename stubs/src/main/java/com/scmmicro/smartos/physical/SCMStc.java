/*
 * Stand-in for the SCM Microsystems SmartOS driver library (a vendor jar no
 * registry serves): the SCM reader drive that the terminal type "SCMStc"
 * selects.
 */
package com.scmmicro.smartos.physical;

public class SCMStc extends Drive {
}
