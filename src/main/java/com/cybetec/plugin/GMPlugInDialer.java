/*
 * Drives a VoIP phone call from a dialog page and plays a looping dial tone until the call is
 * established or ends. One ExternalData is created lazily, and its tag 3 reports whether a call is
 * in progress, so the page can show call state. action hangs up or places a call. As the call
 * listener, the plugin refreshes or closes dialogs and starts or stops the tone as the call
 * changes.
 */
package com.cybetec.plugin;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.cybetec.R;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.template.article.Article;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.voip.VoIPManager;
import com.cybetec.util.Utils;
import com.sinch.android.rtc.calling.Call;

import java.util.List;

public class GMPlugInDialer extends GMPlugIn implements VoIPManager.CallChangeListener
{
	private MediaPlayer player;
	private ExternalData data;
	
	@Override
	public GetArticlesResult getArticles(Article article)
	{
		// Created once and registered with ExternalManagers, so later calls reuse the same data
		// and article id.
		if (data == null)
		{
			data = new ExternalData(ExternalManagers.getNextArticleId())
			{
				@Override
				protected String getExternalTagData(int tagId)
				{
					switch (tagId)
					{
						case 3: return getVoIP().inCall() ? "1" : null; // call in progress
					}	
					return null;
				}
			};
			ExternalManagers.addExternalData(data);
		}
		
		List datas = Utils.createList(new ExternalData[]{data});
		return new GetArticlesResult(datas);
	}

	@Override
	public void action(String tag, String param, int flags)
	{
		// A hang-up with no active call only closes the dialogs.
		if ("2".equals(param)) // hang up
		{
			if (getVoIP().inCall())
			{
				getVoIP().hangUp();
				stopSound();
			}
			else
				getUI().closeDialogs(false);
		}
		else
		{
			// Any other param toggles the call: it ends an active call, or otherwise dials param.
			// A null param falls back to a fixed default number.
			if (getVoIP().inCall())
				getVoIP().hangUp();
			else
			{
				String phone = (param == null) ? "+46000000000" : param;
				getVoIP().callPhone(phone, this);
			}
		}
	}

	@Override
	public boolean overrideClickFocus()
	{
		return true;
	}

	@Override
	public void onCallChanged(Call call)
	{
		// A non-null call refreshes the dialog and restarts the tone, and a null one closes the
		// dialogs and stops it. getUI is null-checked here, unlike in action.
		if (call != null)
		{
			if (getUI() != null)
				getUI().refreshDialogPage();
			playSound();
		}
		else
		{
			if (getUI() != null)
				getUI().closeDialogs(false);
			stopSound();
		}
	}

	@Override
	public void onCallEstablished()
	{
		stopSound();
	}

	private VoIPManager getVoIP()
	{
		return GaiaApp.module().getVoIP();
	}
	
	private void playSound()
	{
		// Releases any previous player first, so only one tone plays at a time.
		stopSound();
	    // Uses the voice-call stream type. MediaPlayer.create returns null on failure, hence the
	    // null check.
	    player = MediaPlayer.create(GaiaApp.module().getContext(), R.raw.dialer, new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build(), 0);
	    if (player != null)
	    {
	    	try
	    	{
				player.setLooping(true);
		    	player.start();
	    	}
	    	catch (Exception e)
	    	{
				e.printStackTrace();
			}
	    }
	}
    
	private void stopSound()
	{
	    if (player != null)
	    { 
	        // Released and then nulled, so repeat calls do nothing.
	        player.reset();
	        player.release();
	        player = null;
	    }
	}

	@Override
	public boolean isButtonFocused(String tag, String plugInParameter)
	{
		return getVoIP().inCall();
	}
}
