package com.peltanix.yelyelpramukaoffline;

/** Whether remote tracks are played from the server or downloaded first. */
public enum PlaybackMode { STREAM, DOWNLOAD }
