package com.lanberix.streamline.core.entity;

import android.content.Intent;

/**
 * An activity result that arrived before its screen was ready, kept to be replayed later through
 * onActivityResult.
 */
public class ActivityResultHolder {
    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    public ActivityResultHolder(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
