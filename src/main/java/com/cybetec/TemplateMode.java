/*
 * Whether the app loads the published template or the draft.
 */
package com.cybetec;

public enum TemplateMode
{
    PUBLISHED, DRAFT
}
