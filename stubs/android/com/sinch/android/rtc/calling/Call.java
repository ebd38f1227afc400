// Stand-in for the Sinch calling SDK (not served by any registry here): no voice network, so a call rings until it is hung up. See README.
package com.sinch.android.rtc.calling;

public interface Call {
    String getRemoteUserId();

    void addCallListener(CallListener listener);

    void hangup();
}
