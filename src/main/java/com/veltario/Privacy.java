/*
 * Swaps in the privacy page for the one FAQ's onCreate loads.
 */
package com.veltario;

public class Privacy extends FAQ {

	@Override
	String Page(){
		return "http://www.opinion-hub.example/partner/privacy";
	}
}
