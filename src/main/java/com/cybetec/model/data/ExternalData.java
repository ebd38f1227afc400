package com.cybetec.model.data;

/**
 * An article that isn't in the template: its tag values come from the code that made it.
 */
public abstract class ExternalData extends Data
{
    public ExternalData(String id)
    {
        super(id);
    }

    @Override
    public String getTagValue(int tagId)
    {
        return getExternalTagData(tagId);
    }

    protected abstract String getExternalTagData(int tagId);
}
