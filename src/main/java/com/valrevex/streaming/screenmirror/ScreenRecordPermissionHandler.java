/*
 * Has only a no-argument constructor that does nothing; the type carries no state or behaviour.
 */
package com.valrevex.streaming.screenmirror;

/**
 * Will ask for the screen capture (MediaProjection) permission for the dormant screen mirror
 * server; nothing asks for it yet.
 */
public class ScreenRecordPermissionHandler {
    public ScreenRecordPermissionHandler() {
    }
}
