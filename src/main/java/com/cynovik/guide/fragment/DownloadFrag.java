/*
 * Shows the fixed catalog download layout, with no arguments, state or behaviour beyond inflating
 * it.
 */
package com.cynovik.guide.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynovik.guide.R;

public class DownloadFrag extends Fragment {

    public DownloadFrag() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.catalog_download, container, false);
    }
}
