/*
 * Supplies the dashboard pages in a fixed order: scheduler, grid, tracker, notifications. The
 * scheduler and grid exist only once initScheduler or initGrid has built them. getCount, getItem
 * and getPositionFor all derive positions from the same two flags, withScheduler and withGrid, so
 * the three must change together. Tab icons are chosen by comparing the page at a position with
 * the stored fragments, and the notifications icon gets a red count badge drawn onto a bitmap.
 * Page fragments are created only by the init methods, so those must run before the pager uses the
 * adapter.
 */
package com.lanberix.streamline.co.ui.fragments.tracker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.streamline.R;
import com.lanberix.streamline.co.ui.fragments.calendar.CalendarMode;
import com.lanberix.streamline.co.ui.fragments.calendar.CustomCalendarFragment;
import com.lanberix.streamline.co.ui.fragments.grid.CustomInstancesFragment;
import com.lanberix.streamline.core.controller.DeviceManager;
import com.lanberix.streamline.core.controller.manager.DeviceManagerImpl;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.Date;
import java.util.List;

public class ActivityDashboardPageAdapter extends FragmentStatePagerAdapter {

    /**
     * Loaded once in the constructor; the blue and grey variants serve only as badge backgrounds
     * for the selected and unselected tab.
     */
    Drawable trackerIcon,
            schedulerIcon,
            notificationsIcon,
            notificationsIconBlue,
            notificationsIconGrey,
            gridIcon;
    ActivityGridFragment grid;
    /**
     * Pixel sizes read from dimension resources, used for the badge circle and its text.
     */
    int dp20, dp18, dp16, dp12, dp8;
    NotificationsFragment notifications;
    ActivityTrackerFragment tracker;
    Context context;
    private CustomCalendarFragment scheduler;
    /**
     * Handed to the grid and tracker pages so their events reach the owner, which for the
     * dashboard fragment is the presenter.
     */
    private ActivityDashboardEventsListener eventsListener;
    private DeviceManager deviceManager;

    ActivityDashboardPageAdapter(Context context, FragmentManager fm, ActivityDashboardEventsListener eventsListener) {
        super(fm);
        this.context = context;
        trackerIcon = ContextCompat.getDrawable(context, R.drawable.tab_icon_tracker);
        schedulerIcon = ContextCompat.getDrawable(context, R.drawable.tab_icon_scheduler);
        notificationsIcon = ContextCompat.getDrawable(context, R.drawable.tab_icon_notifications);
        notificationsIconBlue = ContextCompat.getDrawable(context, R.drawable.notifications_icon_blue);
        notificationsIconGrey = ContextCompat.getDrawable(context, R.drawable.notifications_icon_grey);
        gridIcon = ContextCompat.getDrawable(context, R.drawable.tab_icon_grid_view);
        dp8 = context.getResources().getDimensionPixelSize(R.dimen.dp8);
        dp12 = context.getResources().getDimensionPixelSize(R.dimen.dp12);
        dp16 = context.getResources().getDimensionPixelSize(R.dimen.dp16);
        dp18 = context.getResources().getDimensionPixelSize(R.dimen.dp18);
        dp20 = context.getResources().getDimensionPixelSize(R.dimen.dp20);
        this.eventsListener = eventsListener;
        deviceManager = DependencyInjector.getInstance(DeviceManagerImpl.class);
    }

    @Override
    public Fragment getItem(int position) {
        // Example with scheduler and grid: 0 scheduler, 1 grid, 2 tracker, 3 notifications. With
        // grid only: 0 grid, 1 tracker, 2 notifications. With neither: 0 tracker, 1 notifications.
        // Positions from getCount up to 3 yield null.
        switch (position) {
            case 0:
                return withScheduler() ? scheduler : (withGrid() ? grid : tracker);
            case 1:
                if (withScheduler()) {
                    return withGrid() ? grid : tracker;
                } else {
                    return !withGrid() ? notifications : tracker;
                }
            case 2:
                if (withScheduler()) {
                    return withGrid() ? tracker : notifications;
                } else {
                    return withGrid() ? notifications : null;
                }

            case 3: {
                return (withScheduler() ? (withGrid() ? notifications : null) : null);
            }
            default:
                return tracker;
        }
    }

    @Override
    public int getCount() {
        // A base of two pages, tracker and notifications, plus one page each for scheduler and
        // grid.
        if (withScheduler() && withGrid()) {
            return 4;
        } else if (withScheduler() || withGrid()) {
            return 3;
        } else {
            return 2;
        }
    }

    @Override
    public Parcelable saveState() {
        // Pager state is not saved
        return null;
    }

    public Drawable getIconAt(int idx) {
        // Identity checks against the stored fragments; anything else, the scheduler included,
        // gets the scheduler icon.
        Fragment fragment = getItem(idx);
        if (fragment == tracker) {
            return trackerIcon;
        } else if (fragment == notifications) {
            return makeNotificationsIcon();
        } else if (fragment == grid) {
            return gridIcon;
        } else {
            return schedulerIcon;
        }
    }

    private Drawable makeNotificationsIcon() {
        int newNotificationsCount = notifications.getNewNotificationsCount();
        // The selected state is added first because the empty state set matches every state, and
        // StateListDrawable uses the first match.
        if (newNotificationsCount > 0) {
            StateListDrawable d = new StateListDrawable();
            d.addState(new int[]{android.R.attr.state_selected}, makeNotificationsIcon(notificationsIconBlue, newNotificationsCount));
            d.addState(new int[]{}, makeNotificationsIcon(notificationsIconGrey, newNotificationsCount));
            return d;
        } else {
            return notificationsIcon;
        }
    }

    private Drawable makeNotificationsIcon(Drawable source, int count) {
        final GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(Color.parseColor("#EC3534"));
        // Three-digit counts get the larger circle; for example, 7 uses dp16 and 120 uses dp20.
        final int size = count < 100 ? dp16 : dp20;
        d.setSize(size, size);

        final Drawable countDrawable = new ViewUtils.TextDrawableBuilder(context)
                .setDrawable(d)
                .setText(String.valueOf(count))
                .setTextPosition(ViewUtils.TextDrawableBuilder.TextPosition.CENTER)
                .setTextColor(Color.WHITE)
                .setTextSize(dp12)
                .build();
        final Resources resources = context.getResources();

        // mutate keeps changes made while rendering from reaching other users of the same drawable
        // state.
        final Bitmap sourceBitmap = ViewUtils.drawableToBitmap(source.mutate());
        final Bitmap countBitmap = ViewUtils.drawableToBitmap(countDrawable);
        int w = sourceBitmap.getWidth();
        int h = sourceBitmap.getHeight();

        // The result has the source icon's size, so the badge overlays the icon instead of
        // enlarging it.
        final Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);

        canvas.drawBitmap(result, 0f, 0f, null);
        canvas.drawBitmap(sourceBitmap, 0f, 0f, null);
        // The badge sits at the top edge, its left side size pixels in from the right; for a
        // 48-pixel icon and a 32-pixel dp16, it starts at x 16.
        canvas.drawBitmap(countBitmap, w - size, 0f, null);

        return new BitmapDrawable(resources, result);
    }

    void initScheduler(String host, int coId, int viewId, String title) {
        // A new calendar fragment on each call, configured through its argument bundle in
        // ACTIVITY_DASHBOARD mode.
        scheduler = new CustomCalendarFragment();
        Bundle args = new Bundle(4);
        args.putString("server", host);
        args.putInt("calendar_co_id", coId);
        args.putInt("calendar_view_id", viewId);
        args.putSerializable("calendar_mode", CalendarMode.ACTIVITY_DASHBOARD);
        args.putString("calendar_title", title);
        scheduler.setArguments(args);

    }

    public void initGrid(String host, int coId, int viewId) {
        // Configured with CustomInstancesFragment's MODE_ACTIVITY_DASHBOARD, and with the view id
        // under specified_view.
        grid = new ActivityGridFragment();
        grid.setActivityDashboardEventsListener(eventsListener);
        Bundle args = new Bundle(4);
        args.putString("server", host);
        args.putInt("view_co_id", coId);
        args.putInt("mode", CustomInstancesFragment.MODE_ACTIVITY_DASHBOARD);
        args.putInt("specified_view", viewId);
        grid.setArguments(args);
    }

    void initTracker() {
        tracker = new ActivityTrackerFragment();
        tracker.setActivityDashboardEventsListener(eventsListener);
    }

    public Date getSchedulerDate() {

        // Without a scheduler, this falls back to the device's current real date.
        return scheduler != null ? scheduler.getCurrentDate() : deviceManager.getCurrentRealDate();
    }

    public boolean withScheduler() {
        return scheduler != null;
    }

    public boolean withGrid() {
        return grid != null;
    }

    public void setLastSchedulerDate(long value) {
        // Needs initScheduler first; otherwise scheduler is null. The date goes into the
        // scheduler's arguments under first_visible_day.
        scheduler.getArgs().putSerializable("first_visible_day", new Date(value));
    }

    public void showTrackerActivities(List<ActivityTrackerItem> activities) {
        // Calls made before initTracker are dropped.
        if (tracker != null) {
            tracker.showData(activities);
        }
    }

    public void showTrackerStartedItem(ActivityTrackerItem activity) {
        if (tracker != null) {
            tracker.startTimer(activity);
        }
    }

    public void initNotifications(NotificationsFragment.EventsListener eventsListener) {
        notifications = new NotificationsFragment();
        notifications.setEventsListener(eventsListener);

    }

    public int getPositionFor(ActivityDashboardTab tab) {
        // Mirrors getItem: a position equals the number of present pages ordered before the tab;
        // for example, with grid only, TRACKER is 1 and NOTIFICATIONS is 2.
        boolean schedulerOrGrid = withScheduler() || withGrid();
        boolean schedulerAndGrid = withScheduler() && withGrid();
        switch (tab) {
            case SCHEDULER:
                return 0;

            case TRACKER:
                return schedulerAndGrid ? 2 : (schedulerOrGrid ? 1 : 0);

            case GRID:
                // The grid follows the scheduler when there is one.
                return withScheduler() ? 1 : 0;

            case NOTIFICATIONS:
                return schedulerAndGrid ? 3 : (schedulerOrGrid ? 2 : 1);

            default:
                return 0;

        }
    }
}
