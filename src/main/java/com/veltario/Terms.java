/*
 * Swaps in the terms page for the one FAQ's onCreate loads.
 */
package com.veltario;

public class Terms extends FAQ {

	@Override
	String Page(){
		return "http://www.opinion-hub.example/partner/terms";
	}
}
