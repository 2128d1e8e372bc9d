/*
 * Declares the only playback style the screens can pick, STREAM.
 */
package com.miritix.rosemuhando;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
