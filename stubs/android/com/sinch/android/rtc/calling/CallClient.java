// Stand-in for the Sinch calling SDK (not served by any registry here): no voice network, so a call rings until it is hung up. See README.
package com.sinch.android.rtc.calling;

import java.util.ArrayList;
import java.util.List;

public class CallClient {
    public Call callPhoneNumber(final String number) {
        return new Call() {
            private final List<CallListener> mListeners = new ArrayList<>();
            private boolean mEnded;

            @Override
            public String getRemoteUserId() {
                return number;
            }

            @Override
            public void addCallListener(CallListener listener) {
                mListeners.add(listener);
                listener.onCallProgressing(this);
            }

            @Override
            public void hangup() {
                if (!mEnded) {
                    mEnded = true;
                    for (CallListener listener : new ArrayList<>(mListeners)) {
                        listener.onCallEnded(this);
                    }
                }
            }
        };
    }
}
