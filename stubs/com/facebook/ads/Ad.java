package com.facebook.ads;

/**
 * Stand-in for the Audience Network SDK, which can't be had here: an ad as its listeners see it.
 */
public interface Ad {
}
