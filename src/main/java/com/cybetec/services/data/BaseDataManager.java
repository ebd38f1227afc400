package com.cybetec.services.data;

import com.cybetec.NewManager;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.data.fetch.FetchTask;
import com.cybetec.ui.container.UIContainerView;

import java.util.List;

/**
 * A source of data for the template's plugins, made and held by ExternalManagers.
 */
public abstract class BaseDataManager
{
    protected Template mModel;

    public void setTemplateModel(Template model)
    {
        mModel = model;
    }

    // the data the manager adds to a new model, or null
    protected List<Data> onTemplateModelUpdated()
    {
        return null;
    }

    public void fetchData(FetchRequest request, FetchListener listener)
    {
    }

    public void clearCache()
    {
    }

    public NewManager getManager()
    {
        return NewManager.getInstance();
    }

    public UIContainerView getUI()
    {
        return getManager().getTemplateUIContainer();
    }

    /**
     * A fetch whose result is a list of articles.
     */
    public static abstract class FetchDataTask extends FetchTask
    {
        public List<Data> getData()
        {
            return (List<Data>) getResult();
        }

        // a new model drops the articles fetched for the old one
        public void updateModel(Template model)
        {
            clear();
        }
    }
}
