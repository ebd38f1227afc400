package com.cybetec.services.voip;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallListener;

/**
 * One phone call at a time over the call client; the listener hears of its changes.
 */
public class VoIPManager implements CallListener
{
    public interface CallChangeListener
    {
        // the call that is on, or null once it has ended
        void onCallChanged(Call call);

        void onCallEstablished();
    }

    private final CallClient mClient;
    private Call mCall;
    private CallChangeListener mListener;

    public VoIPManager(CallClient client)
    {
        mClient = client;
    }

    public void callPhone(String number, CallChangeListener listener)
    {
        mListener = listener;
        mCall = mClient.callPhoneNumber(number);
        mCall.addCallListener(this);
        listener.onCallChanged(mCall);
    }

    public void hangUp()
    {
        if (mCall != null) {
            mCall.hangup();
        }
    }

    public boolean inCall()
    {
        return mCall != null;
    }

    @Override
    public void onCallProgressing(Call call)
    {
    }

    @Override
    public void onCallEstablished(Call call)
    {
        mListener.onCallEstablished();
    }

    @Override
    public void onCallEnded(Call call)
    {
        mCall = null;
        mListener.onCallChanged(null);
    }
}
