/*
 * Holds only a placeholder constant; the class has no behaviour.
 */
package com.ellerix.lorealparisandroidresources;

public class Dummy {

	public static final String BLAH = "Blah";

}
