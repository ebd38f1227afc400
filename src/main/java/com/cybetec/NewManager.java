/*
 * Holds one app-wide instance, made by init, that downloads the template file, parses it into the
 * model and then sets up the external managers, the cart and billing. The launcher activity hands
 * over its UI container through setTemplateUIContainer, and the load may finish before or after
 * that. Whichever of the two comes second shows the first page or the failure message, so their
 * order does not matter. Nested show and close calls share one waiting dialog through a counter.
 * Ads and banners are only recorded, in two sets and a map keyed by string.
 */
package com.cybetec;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.cybetec.billing.Billing;
import com.cybetec.cart.Cart;
import com.cybetec.model.AppMessage;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.data.Template;
import com.cybetec.module.template.AppTemplate;
import com.cybetec.network.download.DownloadResult;
import com.cybetec.network.download.HttpDownloadClient;
import com.cybetec.network.download.HttpDownloadClientTask;
import com.cybetec.network.download.HttpDownloadTaskListener;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Loads the app's template and holds what the app runs on: the model, the UI container, the
 * waiting dialog and the preloaded ads.
 */
public class NewManager
{
    /**
     * Key under which the template file's etag is kept in AppTemplate.
     */
    private static final String TEMPLATE_ETAG = "template";

    /**
     * Null until init runs; getInstance returns this field as it is.
     */
    private static NewManager sInstance;

    private final Context mAppContext;
    private AppTemplate mTemplate;
    private Template mModel;
    /**
     * Set when the template file could not be read or parsed, so that a container attached later
     * can still show the failure.
     */
    private boolean mLoadFailed;

    private Activity mActivity;
    private UIContainerView mUI;
    private Dialog mWaitingDialog;
    /**
     * Number of foreground waits opened and not yet closed: the dialog opens when this goes from 0
     * to 1 and is dismissed when it goes from 1 to 0.
     */
    private int mWaitingCount;

    private final Set<String> mGoodAds = new HashSet<String>();
    private final Set<String> mBadAds = new HashSet<String>();
    private final Map<String, View> mBanners = new HashMap<String, View>();

    private NewManager(Context context)
    {
        mAppContext = context;
    }

    public static void init(Context context)
    {
        sInstance = new NewManager(context);
        sInstance.loadTemplate();
    }

    public static NewManager getInstance()
    {
        return sInstance;
    }

    // downloads the template into its folder, then starts from it, or from the copy already there
    private void loadTemplate()
    {
        TemplateUrl url = TemplateUrl.createDefault();
        mTemplate = new AppTemplate(url, mAppContext.getFilesDir());

        final File file = mTemplate.getFile(url.getTemplateFilename());
        // With no file on disk the app is taken to be just installed, so no etag is sent and the
        // flag is passed on to ExternalManagers.onApplicationOpen.
        final boolean isAfterInstallation = !file.exists();

        HttpDownloadClient client = new HttpDownloadClient();
        client.setUrl(url.getTemplateUrl());
        client.setPath(mTemplate.getPath());
        // When a copy exists, its stored etag is passed to the client; the file is read below
        // whether or not the download replaced it.
        client.setEtag(isAfterInstallation ? null : mTemplate.getEtagValue(TEMPLATE_ETAG));

        LogSystem.d("Load template " + url.getTemplateUrl());

        new HttpDownloadClientTask(client).start(new HttpDownloadTaskListener()
        {
            @Override
            public void onDownloadFinished(DownloadResult result)
            {
                // The etag is stored only for a successful download that brought new content with
                // an etag; otherwise the old value stays.
                if (result.success && result.changed && result.etag != null) {
                    mTemplate.putEtagValue(TEMPLATE_ETAG, result.etag);
                }
                // The file is read even when the download failed, so a copy from an earlier run
                // still starts the app; only a missing or unparseable file ends in the failure
                // message.
                try (FileInputStream input = new FileInputStream(file)) {
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(input, null);
                    onTemplateLoaded(new Template(parser), isAfterInstallation);
                }
                catch (Exception e) {
                    LogSystem.d("No template: " + e);
                    mLoadFailed = true;
                    showLoadFailed();
                }
            }
        });
    }

    private void onTemplateLoaded(Template model, boolean isAfterInstallation)
    {
        mModel = model;

        // The external managers are reset before they get the model, and then one plugin is
        // created per name in the template's plugin list, in template order.
        ExternalManagers.reset();
        ExternalManagers.updateEditionModel(model);
        for (String plugIn : model.plugIns) {
            ExternalManagers.createPlugIn(plugIn);
        }

        Cart.getInstance().init();
        Billing.getInstance().init(mAppContext);

        ExternalManagers.onApplicationOpen(isAfterInstallation, mTemplate.getUrl().toString());

        // The container may not exist yet; in that case setTemplateUIContainer shows the first
        // page itself.
        if (mUI != null) {
            mUI.resetToFirstPage();
        }
    }

    private void showLoadFailed()
    {
        // Without a container nothing is shown here, and mLoadFailed lets setTemplateUIContainer
        // show the message later.
        if (mUI != null) {
            mUI.openMessageBox(AppMessage.DOWNLOAD_FAILED, mAppContext.getString(R.string.download_failed));
        }
    }

    public void setTemplateUIContainer(Activity activity, UIContainerView container)
    {
        mActivity = activity;
        mUI = container;

        // A loaded model takes precedence over the failure flag; with neither set, the first page
        // waits for onTemplateLoaded.
        if (mModel != null) {
            mUI.resetToFirstPage();
        }
        else if (mLoadFailed) {
            showLoadFailed();
        }
    }

    public UIContainerView getTemplateUIContainer()
    {
        return mUI;
    }

    /**
     * Returns the activity handed to setTemplateUIContainer, or null before that call.
     */
    public Activity getContext()
    {
        return mActivity;
    }

    public AppTemplate getTemplate()
    {
        return mTemplate;
    }

    public Template getModel()
    {
        return mModel;
    }

    public boolean isDraftTemplate()
    {
        return mTemplate.isDraft();
    }

    public void showWaitingDialog(TaskRunMode mode)
    {
        // Background tasks never count toward the dialog.
        if (mode == TaskRunMode.BG) {
            return;
        }
        // Only the first of nested calls opens the dialog, and only if an activity is set, but the
        // count rises either way, so every show needs its close. For example, two shows and one
        // close keep the dialog open, and the second close dismisses it.
        if (mWaitingCount++ == 0 && mActivity != null) {
            mWaitingDialog = ProgressDialog.show(mActivity, null, null, true);
        }
    }

    public void closeWaitingDialog()
    {
        // A close with the count already at zero changes nothing.
        if (mWaitingCount > 0 && --mWaitingCount == 0 && mWaitingDialog != null) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
    }

    public void addGoodAd(String key)
    {
        mGoodAds.add(key);
    }

    public void addBadAd(String key)
    {
        mBadAds.add(key);
    }

    /**
     * True only for keys passed to addBadAd on this instance.
     */
    public boolean isBadAd(String key)
    {
        return mBadAds.contains(key);
    }

    public void putBanner(String key, View banner)
    {
        // A later banner for the same key replaces the earlier one.
        mBanners.put(key, banner);
    }
}
