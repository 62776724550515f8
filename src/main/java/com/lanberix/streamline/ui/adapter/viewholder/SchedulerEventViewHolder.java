/*
 * Holds one scheduler row's views. updateState shows the icons row and hides the subtitle for
 * EVENT items, does the opposite for CUSTOM_EVENT items, and for any other type leaves both as
 * they were, for example as set for the row's previous item.
 */
package com.lanberix.streamline.ui.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanberix.streamline.ui.adapter.BaseSchedulerAdapter;
import com.lanberix.streamline.ui.widget.ProgressWheel;
import com.lanberix.streamline.utils.ViewUtils;

public class SchedulerEventViewHolder {
    public TextView title;
    public ImageView iconReportSentProblem;
    public ImageView iconPartial;
    public ImageView iconLinkTT;
    public View icons;
    public ProgressWheel progressWheel;
    public TextView subTitle;
    public TextView time;

    public void updateState(BaseSchedulerAdapter.Visitable item) {
        switch (item.getType()) {
            case EVENT:
                ViewUtils.setVisible(icons, true);
                ViewUtils.setVisible(subTitle, false);
                break;

            case CUSTOM_EVENT:
                ViewUtils.setVisible(icons, false);
                ViewUtils.setVisible(subTitle, true);
                break;

        }
    }

}
