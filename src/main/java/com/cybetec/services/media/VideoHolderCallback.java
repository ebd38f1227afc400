/*
 * Supplies each item's video surface and ad container by id, and toggles its loading icon.
 */
package com.cybetec.services.media;

import android.view.SurfaceHolder;
import android.view.ViewGroup;

public interface VideoHolderCallback {
    void showLoadingIcon(String id, boolean active);

    SurfaceHolder getHolder(String itemId);
    ViewGroup getAddContainer(String itemId);
}
