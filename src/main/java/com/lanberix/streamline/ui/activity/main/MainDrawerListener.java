/*
 * Reacts to main drawer movement by keeping the action-bar arrow icon and the content view in step
 * with the drawer's position. When the drawer finishes opening, it tells the main menu presenter
 * to refresh its notification counts and record the opening. Closing and state changes are
 * ignored.
 */
package com.lanberix.streamline.ui.activity.main;

import android.view.View;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenter;
import com.lanberix.streamline.core.controller.presenter.MainMenuPresenterImpl;

class MainDrawerListener implements DrawerLayout.DrawerListener {

    private final DrawerArrowDrawable arrowDrawable;
    /**
     * The view that is shifted sideways while the drawer slides.
     */
    private View content;

    public MainDrawerListener(
            DrawerArrowDrawable arrowDrawable,
            View content) {
        super();
        this.arrowDrawable = arrowDrawable;
        this.content = content;
    }


    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

        // DrawerLayout reports slideOffset from 0 (closed) to 1 (fully open). DrawerArrowDrawable
        // uses the same range, so the icon morphs between burger and arrow exactly as far as the
        // drawer has moved.
        arrowDrawable.setProgress(slideOffset);
        // The content moves by the visible part of the drawer. For example, a 300 px wide drawer
        // at offset 0.5 shifts the content 150 px, and at offset 1 it shifts it 300 px.
        float moveFactor = (drawerView.getWidth() * slideOffset);
        content.setTranslationX(moveFactor);
    }


    @Override
    public void onDrawerClosed(View drawerView) {
    }


    @Override
    public void onDrawerOpened(View drawerView) {
        // The presenter is looked up on every open. When the injector yields null, the refresh and
        // the notification are both skipped.
        MainMenuPresenter presenter = DependencyInjector.getInstance(MainMenuPresenterImpl.class);
        if (presenter != null) {
            presenter.refreshMenuNotificationsCount();
            presenter.notifyMenuOpened();
        }
    }


    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
