/*
 * Treats the device as connected when any network interface is up and not loopback. It does not
 * test whether the internet can be reached, and a SocketException while listing interfaces counts
 * as not connected.
 */
package com.bramedex.lampong;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {
	public static boolean isConnected() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		}
		catch (SocketException e) {
			return false;
		}
		return false;
	}
}
