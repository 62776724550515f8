/*
 * Feeds a view pager with one fragment per gallery item, built eagerly in the constructor and kept
 * in the adapter's own list, which backs count, lookup, add and remove. Every mutation calls
 * notifyDataSetChanged, and because getItemPosition always returns POSITION_NONE the pager then
 * drops and recreates its pages instead of matching old positions. Bitmap export and reload
 * delegate to the fragment at the given position.
 */
package com.lanberix.gallery.view;

import android.graphics.Bitmap;
import android.os.Parcelable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lanberix.gallery.model.GalleryItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

class GalleryAdapter extends FragmentStatePagerAdapter {

    GalleryListener galleryListener;
    List<GalleryItemFragment> fragments;

    public GalleryAdapter(
            GalleryListener galleryListener,
            FragmentManager fm,
            List<GalleryItem> items) {
        super(fm);
        this.galleryListener = galleryListener;
        fragments = new ArrayList<>(items.size());
        for (GalleryItem item : items) {
            fragments.add(new GalleryItemFragment(item, galleryListener));
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Parcelable saveState() {
        // Returning null keeps no saved fragment states, so pages are rebuilt from the list.
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    public void add(GalleryItem item) {
        fragments.add(new GalleryItemFragment(item, galleryListener));
        notifyDataSetChanged();
    }

    /**
     * Position must lie within 0 to size, or List.add throws IndexOutOfBoundsException.
     */
    public void add(int position, GalleryItem item) {
        fragments.add(position, new GalleryItemFragment(item, galleryListener));
        notifyDataSetChanged();
    }

    public void remove(int position) {
        fragments.remove(position);
        notifyDataSetChanged();
    }

    public Bitmap toBitmap(int position) {
        return fragments.get(position).toBitmap();
    }

    public Bitmap toOriginalBitmap(int position) {
        return fragments.get(position).toOriginalBitmap();
    }

    /**
     * Reload preview and resources of image
     *
     * @param position of item to reload
     */
    public void reload(int position) {
        fragments.get(position).reload();
    }

    /**
     * Reloads only the first fragment whose item has an equal file name; if none matches nothing
     * happens.
     */
    public void reload(GalleryItem item) {
        for (GalleryItemFragment fragment : fragments) {
            if(fragment.getItem().getFileName().equals(item.getFileName())) {
                fragment.reload();
                break;
            }
        }
    }

    public interface GalleryListener {

        int getGalleryHeight();

        int getGalleryWidth();

        void onDownloadClick(GalleryItem item);

        Picasso getPicassoInstance(GalleryItem item);

        void showThumbnail(GalleryItem item, ImageView destination);
    }
}
