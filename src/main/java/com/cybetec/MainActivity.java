package com.cybetec;

import android.app.Activity;
import android.os.Bundle;

import com.cybetec.ui.container.UIContainerView;

/**
 * The launcher activity: its content is the template's UI container.
 */
public class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        UIContainerView container = new UIContainerView(this);
        setContentView(container);

        NewManager.getInstance().setTemplateUIContainer(this, container);
    }
}
