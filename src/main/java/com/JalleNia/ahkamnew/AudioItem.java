/*
 * Serializable value object built from one index of the four expand arrays. Its fields stay
 * package-private and mutable.
 */
package com.JalleNia.ahkamnew;

import java.io.Serializable;

/**
 * One track of a playlist, as the expand arrays give it: its location, title, description and
 * track type.
 */
final class AudioItem implements Serializable
{
    String location;
    String title;
    String description;
    String trackType;

    AudioItem(final String location, final String title, final String description, final String trackType)
    {
        this.location = location;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
