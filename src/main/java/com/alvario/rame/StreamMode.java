package com.alvario.rame;

/**
 * Whether tracks are streamed or downloaded first.
 */
public enum StreamMode {
    STREAM,
    DOWNLOAD
}
