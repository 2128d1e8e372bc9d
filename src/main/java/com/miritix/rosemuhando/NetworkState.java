/*
 * Answers whether the device has a network by walking the interfaces Java lists, looking for one
 * that is up, is not loopback and has a name with a given prefix. The two public checks differ
 * only in the prefix they pass.
 */
package com.miritix.rosemuhando;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether a network is up, read from the device's network interfaces, so no Context is needed.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /**
     * True when an interface other than loopback is up.
     */
    public static boolean isAvailable() {
        return hasInterfaceUp("");
    }

    /**
     * True when a Wi-Fi interface (wlan…) is up.
     */
    public static boolean isWifi() {
        return hasInterfaceUp("wlan");
    }

    private static boolean hasInterfaceUp(String namePrefix) {
        try {
            // The loop returns at the first match, so the order of the interfaces does not matter.
            // A SocketException from listing the interfaces or from isUp ends in false.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback() && networkInterface.getName().startsWith(namePrefix)) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces can be listed: no network.
        }
        return false;
    }
}
