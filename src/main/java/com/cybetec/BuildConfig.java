package com.cybetec;

public final class BuildConfig
{
    // the template that the app loads: the published one, or the draft
    public static final TemplateMode TEMPLATE = TemplateMode.PUBLISHED;
}
