package com.garvevik.racecar;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection, without needing a Context.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * True when some network interface other than loopback is up.
     */
    static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interfaces are found.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // An interface that is up counts even if it has no route to the internet.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        // A failure to list the interfaces counts as no network.
        return false;
    }
}
