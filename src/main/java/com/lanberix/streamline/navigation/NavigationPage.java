/*
 * Describes one navigation stack entry: the fragment class to show, its argument bundle, an
 * optional event listener and the menu, action bar and secure flags that the navigation manager
 * reads directly. Pages are assembled through the Builder, and the manager later replaces their
 * arguments with saved fragment state. Parceling writes the class name, the bundle and the three
 * flags in a fixed order, and the creator reads them back in that same order.
 */
package com.lanberix.streamline.navigation;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class NavigationPage implements Parcelable {
    Class<? extends AboveFragment> pageClassName;
    /**
     * Starts empty, but setArguments may store null; getArguments then swaps in a fresh empty
     * bundle.
     */
    Bundle arguments = new Bundle(0);
    OnPageEventListener eventListener;
    /**
     * Menu and action bar are on unless turned off through the Builder; isSecure defaults to
     * false.
     */
    boolean hasMenu = true;
    boolean hasActionBar = true;
    boolean isSecure;

    NavigationPage() {
    }

    public static class Builder {

        /**
         * Every setter changes this one instance, and buildForClass returns it, so further calls
         * on the same builder also change pages already built.
         */
        NavigationPage navigationPage = new NavigationPage();

        public Builder secure() {
            navigationPage.isSecure = true;
            return this;
        }

        public Builder disableMenu() {
            navigationPage.hasMenu = false;
            return this;
        }

        public Builder hideActionBar() {
            navigationPage.hasActionBar = false;
            return this;
        }

        public Builder registerPageEventListener(OnPageEventListener eventListener) {
            navigationPage.eventListener = eventListener;
            return this;
        }

        public Builder setArguments(Bundle args) {
            navigationPage.arguments = args;
            return this;
        }

        public <T extends AboveFragment> NavigationPage buildForClass(Class<T> pageClassName) {
            navigationPage.pageClassName = pageClassName;
            return navigationPage;
        }
    }

    public Class<? extends AboveFragment> getPageClassName() {
        return pageClassName;
    }

    public Bundle getArguments() {
        if (arguments == null) {
            arguments = new Bundle(0);
        }
        return arguments;
    }


    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public NavigationPage createFromParcel(Parcel in) {
            NavigationPage page = new NavigationPage();
            String className = in.readString();
            try {
                // The class is loaded last, so the remaining fields are read even if it
                // cannot be loaded; pageClassName then stays null.
                page.arguments = in.readBundle();
                if (page.arguments == null) page.arguments = new Bundle(0);
                // Sets the loader the bundle uses when it unmarshals its parcelable values.
                page.arguments.setClassLoader(Thread.currentThread().getContextClassLoader());
                // A flag is true only when the stored int is exactly 1.
                page.isSecure = in.readInt() == 1;
                page.hasMenu = in.readInt() == 1;
                page.hasActionBar = in.readInt() == 1;
                page.pageClassName = (Class<? extends AboveFragment>) Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            return page;
        }

        @Override
        public NavigationPage[] newArray(int size) {
            return new NavigationPage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // pageClassName must be set or getName throws; eventListener is not written, so a
        // recreated page has no listener.
        dest.writeString(pageClassName.getName());
        dest.writeBundle(arguments);
        dest.writeInt(isSecure ? 1 : 0);
        dest.writeInt(hasMenu ? 1 : 0);
        dest.writeInt(hasActionBar ? 1 : 0);
    }
}
