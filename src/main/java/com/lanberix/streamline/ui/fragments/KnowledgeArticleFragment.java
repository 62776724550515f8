/*
 * Shows a stored knowledge article file in a web view under a fixed title and a per-article
 * subtitle. The file name and subtitle are set through the setters, or restored in onCreateView
 * from saved arguments when both are non-empty. onViewCreated resolves the file through the
 * storage manager and loads it as a file URL. saveState writes both values under the same keys, so
 * they survive re-creation.
 */
package com.lanberix.streamline.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanberix.common.injector.Dependency;
import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.injector.Global;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;

@Global
public class KnowledgeArticleFragment extends BaseWebFragment {

    private static final String KEY_FILENAME = "filename";
    private static final String KEY_SUBTITLE = "subtitle";

    String fileName;
    String subTitleString;

    @Dependency(type = StorageManagerImpl.class)
    protected StorageManager storageManager;

    public KnowledgeArticleFragment() {
        super(KnowledgeArticleFragment.class);
        // Dependencies such as the storage manager are injected here in the constructor.
        DependencyInjector.injectDependency(this);
    }

    @Override
    public String getSubTitle() {
        return subTitleString;
    }

    public void setSubTitle(String subTitleString) {
        this.subTitleString = subTitleString;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getTitle() {
        return this.l10n.getStringFor(R.string.knowledge_database);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getArguments() != null) {
            String fileName = getArguments().getString(makeSavedStateKey(KEY_FILENAME));
            String subtitle = getArguments().getString(makeSavedStateKey(KEY_SUBTITLE));
            // The saved values replace the setter values only when both are present and non-empty;
            // otherwise the values already set are kept.
            if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(subtitle)) {
                this.fileName = fileName;
                subTitleString = subtitle;
            }
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // fileName must be set by this point, either from a setter or from the arguments, because
        // it is used to build the path.
        loadUrl("file://"+storageManager.getFile(fileName).getAbsolutePath());
    }

    @Override
    public void saveState(Bundle outState) {
        // The keys match those read in onCreateView.
        outState.putString(makeSavedStateKey(KEY_SUBTITLE), subTitleString);
        outState.putString(makeSavedStateKey(KEY_FILENAME), fileName);
        super.saveState(outState);
    }

}
