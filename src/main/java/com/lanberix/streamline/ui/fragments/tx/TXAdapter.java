/*
 * Shows file transmissions and downloads as rows in a two-level expandable list, one group per
 * item with a single details child holding action buttons. Items come in through
 * updateTransmissions and updateDownloads; both post their work to the handler given at
 * construction, so the backing list is only changed inside runnables on that handler's thread.
 * Each update sorts the list with the item comparator and then requests a redraw. Group rows pick
 * colours, icons and status text from the item's state, and child rows pass clicks on to the
 * supplied listener along with the item's transmission or download.
 */
package com.lanberix.streamline.ui.fragments.tx;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.common.utils.apache.CollectionUtils;
import com.lanberix.common.utils.apache.Predicate;
import com.lanberix.streamline.R;
import com.lanberix.streamline.core.controller.L10NProvider;
import com.lanberix.streamline.core.controller.provider.L10NProviderImpl;
import com.lanberix.streamline.core.exception.StatusException;
import com.lanberix.streamline.core.helper.FileHelper;
import com.lanberix.streamline.domain.Logger;
import com.lanberix.streamline.domain.download.Download;
import com.lanberix.streamline.domain.download.DownloadStatus;
import com.lanberix.streamline.net.transmission.BinaryTransmission;
import com.lanberix.streamline.net.transmission.Transmission;
import com.lanberix.streamline.ui.widget.ProgressWheel;
import com.lanberix.streamline.utils.StringUtils;
import com.lanberix.streamline.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class TXAdapter extends BaseExpandableListAdapter {
	
	private static final Logger log = LoggerFactory.getLogger(TXAdapter.class);
	
	/**
	 * Accepts items with no binary transmission, which are the download rows. updateTransmissions
	 * uses it to drop every old transmission row before adding the new batch, while download rows
	 * stay.
	 */
	private static final Predicate<TXListItem> DOWNLOADS_ONLY = new Predicate<TXListItem>() {
		@Override
		public boolean evaluate(TXListItem obj) {
			return obj.binaryTransmission == null;
		}
	};
	
	/**
	 * One shared predicate instance whose url is changed before each search. The setUrl call and
	 * the following find must stay together, because any other caller could change the url in
	 * between.
	 */
	private static final DownloadsByURL DOWNLOADS_BY_URL = new DownloadsByURL();
	
	private LayoutInflater inflater;
	/**
	 * Backing list whose order is the group order on screen. The shown code changes it only inside
	 * runnables posted to the handler.
	 */
	private List<TXListItem> items = new ArrayList<TXListItem>();
	private TXItemClickListener itemClickListener;
	/**
	 * Every list change and every base notifyDataSetChanged call is posted to this handler, so all
	 * of them run in the order they were posted.
	 */
	private Handler handler;
	
	/**
	 * Colours are resolved once in the constructor, so each bind only chooses among fields that
	 * are already loaded.
	 */
	private final int colorWheelGreen;
	private final int colorWheelRed;
	private final int colorWheelOrange;
	private final int colorWheelYellow;
	private final int colorWheelBlue;
	private final int colorWheelBlueLight;
	private final int colorWheelBrown;
	private final int colorWheelWhite;
	
	private final Drawable drawableStatusSent;
	private final Drawable drawableStatusError;
	private final Drawable drawableStatusPaused;
	private final Drawable drawableStatusProblem;
	private final Drawable drawableStatusWaiting;
	private final Drawable drawableStatusStopped;
	
	private final Drawable drawableIconPhoto;
	private final Drawable drawableIconAudio;
	private final Drawable drawableIconVideo;
	private final Drawable drawableIconUnknown;
	private final Drawable drawableIconUpload;
	private final Drawable drawableIconDownload;
	private final Drawable drawableIconResume;
	private final Drawable drawableIconStop;
	private final Drawable drawableIconPause;
	
	/**
	 * Localized labels are looked up once and kept in final fields, so later changes in the
	 * provider are not seen by this adapter.
	 */
	private final String textCompleted;
	private final String textPaused;
	private final String textEnqueued;
	private final String textProblem;
	private final String textFailed;
	private final String textWaitForTurn;
	private final String textStopped;
	private final String textResume;
	private final String textStop;
	private final String textPause;
	
	/**
	 * Reads all resources and texts from the given context before any row is bound.
	 * itemClickListener and postToHandler are stored as they are and are used later by the click
	 * and update paths.
	 */
	TXAdapter(Context applicationContext, TXItemClickListener itemClickListener, Handler postToHandler) {
		super();
		
		inflater = LayoutInflater.from(applicationContext);
		this.itemClickListener = itemClickListener;
		this.handler = postToHandler;
		
		Resources resources = applicationContext.getResources();
		
		colorWheelGreen = resources.getColor(R.color.progress_wheel_green);
		colorWheelRed = resources.getColor(R.color.progress_wheel_red);
		colorWheelOrange = resources.getColor(R.color.progress_wheel_orange);
		colorWheelYellow = resources.getColor(R.color.progress_wheel_yellow);
		colorWheelBlue = resources.getColor(R.color.progress_wheel_blue);
		colorWheelBlueLight = resources.getColor(R.color.progress_wheel_blue_light);
		colorWheelBrown = resources.getColor(R.color.progress_wheel_brown);
		colorWheelWhite = resources.getColor(R.color.progress_wheel_white);
		
		drawableStatusSent = resources.getDrawable(R.drawable.ic_status_sent);
		drawableStatusError = resources.getDrawable(R.drawable.ic_status_error);
		drawableStatusPaused = resources.getDrawable(R.drawable.ic_status_paused);
		drawableStatusProblem = resources.getDrawable(R.drawable.ic_status_problem);
		drawableStatusWaiting = resources.getDrawable(R.drawable.ic_status_waiting);
		drawableStatusStopped = resources.getDrawable(R.drawable.ic_status_stopped);
		
		drawableIconPhoto = resources.getDrawable(R.drawable.ic_type_photo);
		drawableIconAudio = resources.getDrawable(R.drawable.ic_type_audio);
		drawableIconVideo = resources.getDrawable(R.drawable.ic_type_video);
		drawableIconUnknown = resources.getDrawable(R.drawable.ic_type_unknown);
		drawableIconUpload = resources.getDrawable(R.drawable.ic_upload);
		drawableIconDownload = resources.getDrawable(R.drawable.ic_download);
		drawableIconResume = resources.getDrawable(R.drawable.ic_resume);
		drawableIconStop = resources.getDrawable(R.drawable.ic_stop);
		drawableIconPause = resources.getDrawable(R.drawable.ic_pause);
		
		// Texts come from the injected localization provider rather than from Resources, unlike
		// the colours and drawables above.
		L10NProvider messagesProvider = DependencyInjector.getInstance(L10NProviderImpl.class);
		
		textCompleted =		messagesProvider.getStringFor(R.string.completed);
		textPaused =		messagesProvider.getStringFor(R.string.paused);
		textEnqueued =		messagesProvider.getStringFor(R.string.enqueued);
		textProblem =		messagesProvider.getStringFor(R.string.problem);
		textFailed =		messagesProvider.getStringFor(R.string.failed);
		textWaitForTurn =	messagesProvider.getStringFor(R.string.wait_for_turn);
		textStopped =		messagesProvider.getStringFor(R.string.stopped);
		textResume =		messagesProvider.getStringFor(R.string.resume);
		textStop =			messagesProvider.getStringFor(R.string.stop);
		textPause =			messagesProvider.getStringFor(R.string.pause);
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every group has exactly one child, the details row with the action buttons.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The child has no data of its own and returns the same item as its group.
		return items.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group and child share the item's id. Because hasStableIds returns true, getId must stay
		// fixed for an item while it is in the list.
		return items.get(groupPosition).getId();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return items.get(groupPosition).getId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Caches the subviews of a group row so that rebinding a recycled row does not search the
	 * layout again.
	 */
	private static final class ViewHolder {
		
		View background;
		TextView statusLabel;
		ProgressBar progressCompleted;
		ProgressWheel statusWheel;
		ImageView fileTypeImage;
		ImageView directionType;
		TextView title;
		TextView downloadSpeedText;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TXListItem item = items.get(groupPosition);
		// A null convertView means there is no recycled row, so a new one is inflated and its
		// holder is built exactly once.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tx_manager_item, null);
			ViewHolder viewHolder = new ViewHolder();
			
			viewHolder.background =				 convertView.findViewById(R.id.background);
			viewHolder.progressCompleted =		(ProgressBar) convertView.findViewById(R.id.progressBar);
			viewHolder.statusWheel =			(ProgressWheel) convertView.findViewById(R.id.progressWheel);
			viewHolder.fileTypeImage =			(ImageView) convertView.findViewById(R.id.iconFileType);
			viewHolder.directionType =			(ImageView) convertView.findViewById(R.id.iconTransmissionType);
			viewHolder.title =					(TextView) convertView.findViewById(R.id.title);
			viewHolder.statusLabel =			(TextView) convertView.findViewById(R.id.status);
			viewHolder.downloadSpeedText =	(TextView) convertView.findViewById(R.id.speed);
			
			// The holder is kept in the view's tag, and the getTag cast below relies on every
			// group row being created by this branch.
			convertView.setTag(viewHolder);
		}
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		
		updateVisualState(viewHolder, item, isExpanded);
		
		return convertView;
	}
	
	/**
	 * When an item has both a transmission and a download, the transmission wins; the download
	 * branch is only used when the transmission is null.
	 */
	private void updateVisualState(ViewHolder viewHolder, TXListItem listItem, boolean isExpanded) {
		BinaryTransmission transmission = listItem.binaryTransmission;
		if (transmission != null) {
			updateVisualState(viewHolder, transmission, isExpanded);
		} else {
			Download download = listItem.download;
			if (download != null) {
				updateVisualState(viewHolder, download, isExpanded);
			}
		}
	}
	
	private void updateVisualState(ViewHolder viewHolder, BinaryTransmission transmission, boolean isExpanded){
		String title = transmission.getFileName();
		// An empty or null file name is shown as a fixed fallback title.
		if (TextUtils.isEmpty(title)) {
			title = "Unknown file";
		}
		viewHolder.title.setText(title);
		// Transmission rows always show a fixed speed text. Download rows clear this field
		// instead.
		viewHolder.downloadSpeedText.setText("0 KB/s");
		updateProgressWheel(viewHolder, transmission);
		updateProgressBar(viewHolder, transmission);
		// The file-type icon is worked out from the transmission's file name; upload direction is
		// the only case that sets the direction icon here.
		drawTransmissionFileType(viewHolder, transmission.getFileName());
		
		if (transmission.getType() == Transmission.Type.UPLOAD) {
			viewHolder.directionType.setImageDrawable(drawableIconUpload);
		}
		// Expanded rows get a different background drawable from collapsed ones, so the row
		// visually joins its details child.
		if (isExpanded) {
			viewHolder.background.setBackgroundResource(R.drawable.rect_a10_p8_rt_white);
		} else {
			viewHolder.background.setBackgroundResource(R.drawable.rect_a10_p8_s_white);
		}
	}

	/**
	 * The checks run in a fixed order of photo, audio, then video, so the first match wins; a name
	 * that none of them match gets the unknown icon.
	 */
	private void drawTransmissionFileType(ViewHolder viewHolder, String transmissionFileName) {
		Drawable drawable = null;
		if (FileHelper.isPhoto(transmissionFileName)) {
			drawable = drawableIconPhoto;
		} else if (FileHelper.isAudio(transmissionFileName)) {
			drawable = drawableIconAudio;
		} else if (FileHelper.isVideo(transmissionFileName)) {
			drawable = drawableIconVideo;
		} else {
			drawable = drawableIconUnknown;
		}
		viewHolder.fileTypeImage.setImageDrawable(drawable);
	}
	
	/**
	 * Sets the wheel's bar colour and centre content from the transmission state. The default is
	 * blue with no drawable and no text.
	 */
	private void updateProgressWheel(ViewHolder viewHolder, BinaryTransmission transmission) {
		ProgressWheel progressWheel = viewHolder.statusWheel;
		progressWheel.setRimColor(colorWheelWhite);
		
		int color = colorWheelBlue;
		Drawable drawable = null;
		String text = null;
		
		Transmission.State state = transmission.getState();
		switch (state) {
			case COMPLETED:
				color = colorWheelGreen;
				drawable = drawableStatusSent;
				break;
				
			case FAILED:	
				color = colorWheelRed;
				drawable = drawableStatusError;
				break;
				
			case PAUSED:
				color = colorWheelOrange;
				drawable = drawableStatusPaused;
				break;
				
			case PROBLEM:
				color = colorWheelYellow;
				drawable = drawableStatusProblem;
				break;
				
			case RUNNING:
				color = colorWheelBlue;
				// RUNNING is the only state that shows text instead of an icon, for example 42
				// percent complete gives "42%".
				text = transmission.getPercentCompleted() + "%";
				break;
				
			case WAIT_FOR_TURN:
				color = colorWheelBlueLight;
				drawable = drawableStatusWaiting;
				break;
				
			case STOPPED:
				color = colorWheelBrown;
				drawable = drawableStatusStopped;
				break;
				
			default:
				break;
		}
		
		progressWheel.setBarColor(color);
		
		// A drawable takes precedence; otherwise the text is set, and for states other than
		// RUNNING that text is null.
		if (drawable != null) {
			progressWheel.setDrawable(drawable);
		} else {
			progressWheel.setText(text);
		}
		
		// The fill amount is set separately from the colour and icon, and invalidate then redraws
		// the wheel once with all of them.
		updatePercentCompleted(transmission, progressWheel);
		
		progressWheel.invalidate();
	}

	/**
	 * COMPLETED, PAUSED, PROBLEM, RUNNING and WAIT_FOR_TURN show the real percentage; FAILED,
	 * STOPPED and any other state fill the wheel to 100. For example, PAUSED at 30 gives 30, while
	 * FAILED at 30 gives 100.
	 */
	private void updatePercentCompleted(BinaryTransmission transmission, ProgressWheel progressWheel) {
		int completed = 100;
		
		Transmission.State state = transmission.getState();
		switch (state) {
			case COMPLETED:
			case PAUSED:
			case PROBLEM:
			case RUNNING:
			case WAIT_FOR_TURN:
				completed = transmission.getPercentCompleted();
				break;
			
			default:
				break;
		}
		
		progressWheel.setMainProgress(completed);
	}
	
	/**
	 * Only RUNNING shows the linear bar and hides the label. Every other state shows the label,
	 * and the bar, though hidden, is still set to 100.
	 */
	private void updateProgressBar(ViewHolder viewHolder, BinaryTransmission transmission) {
		int completed = 100;
		String statusText = "";
		Transmission.State state = transmission.getState();
		boolean statusLabelVisible = true;
		boolean progressBarVisible = false;
		switch (state) {
			case COMPLETED:
				statusText = textCompleted;
				break;
				
			case FAILED:
				statusText = textFailed;
				break;
				
			case PAUSED:
				statusText = textPaused;
				break;
				
			case PROBLEM:
				statusText = textProblem;
				break;
				
			// For example, RUNNING at 65 percent shows the bar at 65 with the label hidden.
			case RUNNING:
				completed = transmission.getPercentCompleted();
				progressBarVisible = true;
				statusLabelVisible = false;
				break;
				
			case WAIT_FOR_TURN:
				statusText = textWaitForTurn;
				break;
				
			case STOPPED:
				statusText = textStopped;
				break;
				
			default:
				break;
		}
		ViewUtils.setVisible(viewHolder.statusLabel, statusLabelVisible);
		ViewUtils.setVisible(viewHolder.progressCompleted, progressBarVisible);
		viewHolder.statusLabel.setText(statusText);
		viewHolder.progressCompleted.setProgress(completed);
	}
	
	/**
	 * Binds a download row in the same way as a transmission row, but the title comes from the
	 * download and the speed field is cleared.
	 */
	private void updateVisualState(ViewHolder viewHolder, Download download, boolean isExpanded) {
		String title = download.getTitle();
		if (TextUtils.isEmpty(title)) {
			title = "Unknown file";
		}
		viewHolder.title.setText(title);
		viewHolder.downloadSpeedText.setText("");
		updateProgressWheel(viewHolder, download);
		updateProgressBar(viewHolder, download);
		// Downloads have no file name field, so the type icon is worked out from the name that
		// getFileNameFromPath returns for the URL.
		drawTransmissionFileType(viewHolder, StringUtils.getFileNameFromPath(download.getUrl()));
		
		// mutate gives this drawable its own state, apart from other uses of the same resource.
		viewHolder.directionType.setImageDrawable(drawableIconDownload.mutate());
		
		if (isExpanded) {
			viewHolder.background.setBackgroundResource(R.drawable.rect_a10_p8_rt_white);
		} else {
			viewHolder.background.setBackgroundResource(R.drawable.rect_a10_p8_s_white);
		}
	}
	
	/**
	 * Download status is matched by its exact runtime class. Completed, Failed and Stopped get the
	 * same colour and icon as the matching transmission states, and WaitingForEnqueue shows the
	 * download icon in blue.
	 */
	private void updateProgressWheel(ViewHolder viewHolder, Download download) {
		ProgressWheel progressWheel = viewHolder.statusWheel;
		progressWheel.setRimColor(colorWheelWhite);
		
		int color = colorWheelBlue;
		Drawable drawable = null;
		
		DownloadStatus status = download.getStatus();
		// Class.equals matches only the exact class, so a subclass of one of these status types
		// falls through to the blue default.
		Class<?> statusType = status.getClass();
		if (DownloadStatus.Completed.class.equals(statusType)) {
			color = colorWheelGreen;
			drawable = drawableStatusSent;
		} else if (DownloadStatus.Failed.class.equals(statusType)) {
			color = colorWheelRed;
			drawable = drawableStatusError;
		} else if (DownloadStatus.Stopped.class.equals(statusType)) {
			color = colorWheelBrown;
			drawable = drawableStatusStopped;
		} else if (DownloadStatus.WaitingForEnqueue.class.equals(statusType)) {
			color = colorWheelBlue;
			drawable = drawableIconDownload;
		}
		
		progressWheel.setBarColor(color);
		
		if (drawable != null) {
			progressWheel.setDrawable(drawable);
		}
		// Downloads carry no percentage here, so the wheel is always drawn full.
		progressWheel.setMainProgress(100);
		progressWheel.invalidate();
	}
	
	/**
	 * Maps the same four status classes to labels, with WaitingForEnqueue shown as enqueued. Any
	 * other status gets an empty label.
	 */
	private void updateProgressBar(ViewHolder viewHolder, Download download) {
		String statusText = "";
		DownloadStatus status = download.getStatus();
		Class<?> statusType = status.getClass();
		if (DownloadStatus.Completed.class.equals(statusType)) {
			statusText = textCompleted;
		} else if (DownloadStatus.Failed.class.equals(statusType)) {
			statusText = textFailed;
		} else if (DownloadStatus.Stopped.class.equals(statusType)) {
			statusText = textStopped;
		} else if (DownloadStatus.WaitingForEnqueue.class.equals(statusType)) {
			statusText = textEnqueued;
		}
		// Download rows never show the linear bar; the label is always the visible status line.
		ViewUtils.setVisible(viewHolder.statusLabel, true);
		ViewUtils.setVisible(viewHolder.progressCompleted, false);
		viewHolder.statusLabel.setText(statusText);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TXListItem item = items.get(groupPosition);
		BinaryTransmission transmission = item.binaryTransmission;
		if (transmission != null) {
			return getTransmissionChildView(transmission, convertView);
		} else {
			Download download = item.download;
			if (download != null) {
				return getDownloadChildView(download, convertView);
			}
		}
		return convertView;
	}
	
	/**
	 * Inflates the details row when none is recycled, then rebinds all three buttons on every
	 * call.
	 */
	private View getTransmissionChildView(final BinaryTransmission transmission, View convertView) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tx_manager_item_details, null);
		}
		TextView btnFirst = ViewUtils.getTextView(convertView, R.id.btnFirst);
		TextView btnSecond = ViewUtils.getTextView(convertView, R.id.btnSecond);
		TextView btnDetails = ViewUtils.getTextView(convertView, R.id.btnDetails);
		
		// A single listener serves all three buttons; the receiver tells which button was pressed
		// from the view passed in.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClickListener.onTransmissionItemClick(v, transmission);
			}
		};
		
		btnFirst.setOnClickListener(clickListener);
		btnSecond.setOnClickListener(clickListener);
		btnDetails.setOnClickListener(clickListener);
		
		// The buttons depend on the state: COMPLETED shows only details; FAILED, PROBLEM and
		// STOPPED show resume in the second slot; PAUSED shows resume and stop; RUNNING and
		// WAIT_FOR_TURN show pause and stop.
		Transmission.State state = transmission.getState();
		switch(state) {
			case COMPLETED: {
				ViewUtils.setVisible(btnFirst, false);
				ViewUtils.setVisible(btnSecond, false);
				break;
			}
			case FAILED:
			case PROBLEM:
			case STOPPED: {
				ViewUtils.setVisible(btnFirst, false);
				ViewUtils.setVisible(btnSecond, true);
				btnSecond.setText(textResume);
				btnSecond.setCompoundDrawablesWithIntrinsicBounds(null, drawableIconResume, null, null);
				break;
			}
			case PAUSED: {
				ViewUtils.setVisible(btnFirst, true);
				ViewUtils.setVisible(btnSecond, true);
				btnFirst.setText(textResume);
				btnSecond.setText(textStop);
				btnFirst.setCompoundDrawablesWithIntrinsicBounds(null, drawableIconResume, null, null);
				btnSecond.setCompoundDrawablesWithIntrinsicBounds(null, drawableIconStop, null, null);
				break;
			}
			case WAIT_FOR_TURN:
			case RUNNING: {
				ViewUtils.setVisible(btnFirst, true);
				ViewUtils.setVisible(btnSecond, true);
				btnFirst.setText(textPause);
				btnSecond.setText(textStop);
				btnFirst.setCompoundDrawablesWithIntrinsicBounds(null, drawableIconPause, null, null);
				btnSecond.setCompoundDrawablesWithIntrinsicBounds(null, drawableIconStop, null, null);
				break;
			}
			default: {
				break;
			}
		}
		
		return convertView;
	}
	
	/**
	 * Details row for a download, built the same way as for a transmission but with the download
	 * click callback.
	 */
	private View getDownloadChildView(final Download download, View convertView) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tx_manager_item_details, null);
		}
		TextView btnFirst = ViewUtils.getTextView(convertView, R.id.btnFirst);
		TextView btnSecond = ViewUtils.getTextView(convertView, R.id.btnSecond);
		TextView btnDetails = ViewUtils.getTextView(convertView, R.id.btnDetails);
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClickListener.onDownloadItemClick(v, download);
			}
		};
		
		btnFirst.setOnClickListener(clickListener);
		btnSecond.setOnClickListener(clickListener);
		btnDetails.setOnClickListener(clickListener);
		
		DownloadStatus status = download.getStatus();
		Class<?> statusClass = status.getClass();
		// The first button is always hidden for downloads. Only the second button changes: hidden
		// when completed, resume after a failure or stop, and stop while waiting for enqueue.
		ViewUtils.setVisible(btnFirst, false);
		if (DownloadStatus.Completed.class.equals(statusClass)) {
			ViewUtils.setVisible(btnSecond, false);
		} else if (DownloadStatus.Failed.class.equals(statusClass)
				|| DownloadStatus.Stopped.class.equals(statusClass)) {
			ViewUtils.setVisible(btnSecond, true);
			btnSecond.setText(textResume);
			btnSecond.setCompoundDrawablesWithIntrinsicBounds(null, drawableIconResume, null, null);
		} else if (DownloadStatus.WaitingForEnqueue.class.equals(statusClass)) {
			ViewUtils.setVisible(btnSecond, true);
			btnSecond.setText(textStop);
			btnSecond.setCompoundDrawablesWithIntrinsicBounds(null, drawableIconStop, null, null);
		}
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are not selectable; actions go through the button click listeners instead.
		return false;
	}

	/**
	 * Replaces all transmission rows with the given list, keeps the download rows, re-sorts and
	 * rebuilds the error descriptions. The list passed in is read later on the handler thread, not
	 * when this call is made.
	 */
	public void updateTransmissions(final List<BinaryTransmission> transmissions) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Removes every current transmission row, so a transmission left out of the
					// new list disappears and none are duplicated.
					CollectionUtils.filter(items, DOWNLOADS_ONLY);
					for (BinaryTransmission transmission : transmissions) {
						items.add(new TXListItem(transmission));
					}
					sort();
					// Sorting comes before the descriptions step, but the descriptions step does
					// not depend on order.
					updateTransmissionsDescriptions();
					// This goes through the override below, so the actual base refresh runs in a
					// further handler post after this runnable ends.
					notifyDataSetChanged();
				} catch (Exception e) {
					// Any exception in the update is logged and swallowed, so the list may be left
					// partly updated.
					log.toError(e);
				}
			}
		});
	}
	
	private void sort() {
		Collections.sort(items, TXListItem.COMPARATOR);
	}
	
	/**
	 * For transmissions in PROBLEM or FAILED state that have a non-empty exception message, it
	 * stores the message in the description under the problem label. Each pass writes under the
	 * same key.
	 */
	private void updateTransmissionsDescriptions() {
		for (TXListItem item : items) {
			if (item.binaryTransmission == null) {
				continue;
			}
			
			BinaryTransmission txItem = item.binaryTransmission;
			Transmission.State state = txItem.getState();
			if (state == Transmission.State.PROBLEM || state == Transmission.State.FAILED) {
				StatusException executeException = txItem.getExecuteException();
				if (executeException != null && !TextUtils.isEmpty(executeException.getMessage())) {
					txItem.getDescription().put(textProblem, executeException.getMessage());
				}
			}
		}
	}
	
	/**
	 * Merges downloads into the list by URL. A new URL is added, an equal download already in the
	 * list is skipped, and an unequal one with the same URL replaces the old row. Downloads
	 * missing from the argument are never removed here.
	 */
	public void updateDownloads(final List<Download> downloads) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					boolean needSort = false;
					for (Download download : downloads) {
						// The shared predicate is pointed at this URL just before the find that
						// uses it.
						DOWNLOADS_BY_URL.setUrl(download.getUrl());
						TXListItem downloadInList = CollectionUtils.find(items, DOWNLOADS_BY_URL);
						if (downloadInList == null) {
							items.add(new TXListItem(download));
							needSort = true;
							continue;
						}
						
						// Download.equals decides whether the row changed; when it returns true,
						// nothing is re-sorted and no redraw is requested.
						if (downloadInList.download.equals(download)) {
							continue;
						}
						
						// The changed download is swapped in as a new item rather than updated in
						// place, then the list is sorted.
						items.remove(downloadInList);
						items.add(new TXListItem(download));
						needSort = true;
					}
					// A redraw is requested only when something was added or replaced. For
					// example, three unchanged downloads lead to no sort and no notify.
					if (needSort) {
						sort();
						notifyDataSetChanged();
					}
				} catch (Exception e) {
					log.toError(e);
				}
			}
		});
	}

	@Override
	public void notifyDataSetChanged() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					TXAdapter.super.notifyDataSetChanged();
				} catch (Exception e) {
					log.toError(e);
				}
			}
		});
	}

	/**
	 * Sorts on the handler thread without calling notifyDataSetChanged; the callers of
	 * scheduleSort must request a redraw themselves.
	 */
	public void scheduleSort() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					TXAdapter.this.sort();
				} catch (Exception e) {
					log.toError(e);
				}
			}
		});
	}
	
	/**
	 * Rebuilds the error descriptions on the handler thread without sorting or redrawing the list.
	 */
	public void scheduleUpdateTransmissionsDescriptions() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					updateTransmissionsDescriptions();
				} catch (Exception e) {
					log.toError(e);
				}
			}
		});
	}
	
	/**
	 * Callback for the details buttons. The clicked view is passed along so the receiver can tell
	 * the first, second and details buttons apart.
	 */
	public static interface TXItemClickListener {
		
		void onTransmissionItemClick(View view, BinaryTransmission transmission);
		
		void onDownloadItemClick(View view, Download download);
	}
	
	private static final class DownloadsByURL implements Predicate<TXListItem> {
		
		public String url;
		
		public void setUrl(String url) {
			this.url = url;
		}
		
		@Override
		public boolean evaluate(TXListItem obj) {
			// Matches download items whose URL equals the one last set; transmission rows never
			// match because their download is null.
			return obj.download != null && obj.download.getUrl().equals(url);
		}
	}
}
