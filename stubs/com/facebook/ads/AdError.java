package com.facebook.ads;

/**
 * Stand-in for the Audience Network SDK, which can't be had here. The stand-in ads always load, so
 * no error is ever reported; the type exists because the listeners name it.
 */
public class AdError {
}
