package com.pridavan.paintandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lanberix.common.injector.DependencyInjector;
import com.lanberix.common.log.LoggerFactory;
import com.lanberix.gallery.view.PaintView;
import com.lanberix.streamline.core.controller.StorageManager;
import com.lanberix.streamline.core.controller.manager.StorageManagerImpl;
import com.lanberix.streamline.domain.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Photo editor opened by MediaActivity: free-hand drawing over the photo given in
 * "photo_file_absolute_path", with undo, cancel and save. Save writes the edited photo as JPEG
 * under "photo_file_name" into TEMPORARY storage and returns that name as "media_source_array"
 * (MediaActivity moves it to ORIGINAL storage).
 */
public class MainActivity extends Activity {
    private static final Logger log = LoggerFactory.getLogger(MainActivity.class);

    public static final String EXTRA_PHOTO_FILE_ABSOLUTE_PATH = "photo_file_absolute_path";
    public static final String EXTRA_PHOTO_FILE_URI = "photo_file_uri";
    public static final String EXTRA_PHOTO_FILE_NAME = "photo_file_name";
    public static final String EXTRA_MEDIA_SOURCE_ARRAY = "media_source_array";

    private PaintView paintView;
    private Bitmap photo;
    private String photoFileName;
    private int photoWidth;
    private int photoHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoFileName = getIntent().getStringExtra(EXTRA_PHOTO_FILE_NAME);
        final String path = getIntent().getStringExtra(EXTRA_PHOTO_FILE_ABSOLUTE_PATH);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final FrameLayout canvasHolder = new FrameLayout(this);
        paintView = new PaintView(this);
        canvasHolder.addView(paintView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(canvasHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(button(android.R.drawable.ic_menu_revert, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paintView.undo();
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(button(android.R.drawable.ic_menu_close_clear_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(button(android.R.drawable.ic_menu_save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        // The photo is scaled to fit the canvas once its size is known, and the canvas is sized
        // to the scaled photo so the drawing maps onto it one to one.
        canvasHolder.post(new Runnable() {
            @Override
            public void run() {
                loadPhoto(path, canvasHolder.getWidth(), canvasHolder.getHeight());
            }
        });
    }

    private ImageButton button(int icon, View.OnClickListener listener) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        button.setOnClickListener(listener);
        return button;
    }

    private void loadPhoto(String path, int maxWidth, int maxHeight) {
        Bitmap original = path != null ? BitmapFactory.decodeFile(path) : null;
        if (original == null || maxWidth <= 0 || maxHeight <= 0) {
            log.toError("Photo editor: cannot load " + path);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        photoWidth = original.getWidth();
        photoHeight = original.getHeight();
        float scale = Math.min((float) maxWidth / photoWidth, (float) maxHeight / photoHeight);
        int width = Math.max(1, Math.round(photoWidth * scale));
        int height = Math.max(1, Math.round(photoHeight * scale));
        photo = Bitmap.createScaledBitmap(original, width, height, true);
        if (photo != original) {
            original.recycle();
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = android.view.Gravity.CENTER;
        paintView.setLayoutParams(params);
        paintView.drawBitmap(photo);
    }

    private void save() {
        if (photo == null || photoFileName == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            StorageManager storageManager = DependencyInjector.getInstance(StorageManagerImpl.class);
            storageManager.createFile(photoFileName, StorageManager.FileType.TEMPORARY);
            File file = storageManager.getFile(photoFileName, StorageManager.FileType.TEMPORARY);
            Bitmap edited = Bitmap.createScaledBitmap(paintView.getBitmap(), photoWidth, photoHeight, true);
            try (OutputStream out = new FileOutputStream(file)) {
                edited.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            edited.recycle();
            Intent data = new Intent();
            data.putExtra(EXTRA_MEDIA_SOURCE_ARRAY, photoFileName);
            setResult(RESULT_OK, data);
        } catch (Exception e) {
            log.toError(e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (photo != null && !photo.isRecycled()) {
            photo.recycle();
        }
        super.onDestroy();
    }
}
