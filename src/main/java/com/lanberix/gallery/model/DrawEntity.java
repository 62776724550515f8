package com.lanberix.gallery.model;

import android.graphics.Paint;
import android.graphics.Path;

import com.lanberix.gallery.ui.widget.entity.MotionEntity;

/**
 * One entry of MotionView's undo history: either a movable entity or a drawn path with its paint.
 * The no-argument form is the empty base entry.
 */
public class DrawEntity {

    private MotionEntity motionEntity;
    private Path path;
    private Paint paint;

    public DrawEntity() {
    }

    public DrawEntity(MotionEntity motionEntity) {
        this.motionEntity = motionEntity;
    }

    public DrawEntity(Path path, Paint paint) {
        this.path = path;
        this.paint = paint;
    }

    public MotionEntity getMotionEntity() {
        return motionEntity;
    }

    public Path getPath() {
        return path;
    }

    public Paint getPaint() {
        return paint;
    }

    public void release() {
        if (motionEntity != null) {
            motionEntity.release();
        }
        if (path != null) {
            path.reset();
        }
    }
}
