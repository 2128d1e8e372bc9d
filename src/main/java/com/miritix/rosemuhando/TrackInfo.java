/*
 * A plain holder that a metadata reader fills; a field it does not set stays null.
 */
package com.miritix.rosemuhando;

/**
 * The metadata a track's file holds.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
