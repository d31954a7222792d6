package com.brinofen.message;

/**
 * Stand-in for the platform's factory of message data trees.
 */
public class HiETFFactory {
	public static HiETF createETF() {
		return new HiETF(null);
	}
}
