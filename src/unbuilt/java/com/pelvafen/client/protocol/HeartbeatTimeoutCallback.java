package com.pelvafen.client.protocol;

import b3.d_2;

public interface HeartbeatTimeoutCallback {
    Object onHeartbeatTimeout(String str, d_2 continuation);
}
