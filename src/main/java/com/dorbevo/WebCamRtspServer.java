package com.dorbevo;

import rtsp.display.RtspConnection;

public final class WebCamRtspServer extends RtspConnection {
    public WebCamRtspServer() {
        // New instances start enabled; no other state is set here.
        this.enabled = true;
    }
}
