/*
 * Stand-in for the application server com.brimemex.appserver.WOApplication, which is outside code
 * that can't be had here. It starts no server: it only shows what the launcher handed it.
 */
package com.brimemex.appserver;

import java.util.Arrays;

public class WOApplication {

	public static void main(String[] args) {
		System.out.println("WOApplication stand-in started with arguments " + Arrays.toString(args)
			+ " and com.brimemex.classpath " + System.getProperty("com.brimemex.classpath"));
	}
}
