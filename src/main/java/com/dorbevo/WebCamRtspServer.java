/*
 * RTSP server subclass whose only difference from its parent is that it starts enabled.
 */
package com.dorbevo;

import rtsp.display.RtspServer;

public final class WebCamRtspServer extends RtspServer {
    public WebCamRtspServer() {
        this.enabled = true;
    }
}
