/*
 * Holds the ACCOUNTLIMIT permission name as a string constant.
 */
package com.obdefen.ephone;

public final class Manifest {
	 public static final class permission {
	        public static final String ACCOUNTLIMIT="com.rallanex.asip.ACCOUNTLIMIT";
	 }
}
