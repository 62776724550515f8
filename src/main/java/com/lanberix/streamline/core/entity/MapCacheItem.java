/*
 * Describes one saved map tile download as an ORMLite row. Each row holds the area and zoom range
 * to fetch, how many tiles that needs, and running progress counters. updateDownloadingState
 * merges progress in from a newer copy, and the two percentage methods derive completion from
 * tilesDownloaded against tilesCount. A few public fields carry no column annotation, so they live
 * only in memory for display and selection.
 */
package com.lanberix.streamline.core.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.osmdroid.util.BoundingBox;

@DatabaseTable(tableName = "mapcacheitem")
public class MapCacheItem {

    @DatabaseField(generatedId = true)
    protected int id;
    @DatabaseField(columnName = "title")
    protected String title;
    /**
     * The osmdroid box is stored through Java serialization in a single column rather than as
     * separate coordinate columns, so it reads back only as a whole object.
     */
    @DatabaseField(columnName = "boundingBox", dataType = DataType.SERIALIZABLE)
    protected BoundingBox boundingBox;
    @DatabaseField(columnName = "zoomMin")
    protected int zoomMin;
    @DatabaseField(columnName = "zoomMax")
    protected int zoomMax;
    @DatabaseField(columnName = "tilesCount")
    protected int tilesCount;
    @DatabaseField(columnName = "tilesDownloaded")
    protected int tilesDownloaded;
    @DatabaseField(columnName = "bytesDownloaded")
    protected long bytesDownloaded;
    @DatabaseField(columnName = "startTime")
    protected String startTime;
    @DatabaseField(columnName = "stopped")
    public boolean stopped;

    @DatabaseField(columnName = "withProblem")
    public boolean withProblem;

    /**
     * This field and the two below have no DatabaseField annotation, so ORMLite neither stores nor
     * loads them; an item freshly read from the table has them null or false.
     */
    public String progressDialogInfo;
    public String listItemInfo;
    public boolean selected;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public int getZoomMin() {
        return zoomMin;
    }

    public void setZoomMin(int zoomMin) {
        this.zoomMin = zoomMin;
    }

    public int getZoomMax() {
        return zoomMax;
    }

    public void setZoomMax(int zoomMax) {
        this.zoomMax = zoomMax;
    }

    public int getTilesCount() {
        return tilesCount;
    }

    public void setTilesCount(int tilesCount) {
        this.tilesCount = tilesCount;
    }

    public int getTilesDownloaded() {
        return tilesDownloaded;
    }

    public void setTilesDownloaded(int tilesDownloaded) {
        this.tilesDownloaded = tilesDownloaded;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public void setBytesDownloaded(long bytesDownloaded) {
        this.bytesDownloaded = bytesDownloaded;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * Copies only the progress fields (tiles, bytes, problem flag); title, bounds, zoom range,
     * tile count and stopped keep their values on this instance.
     */
    public void updateDownloadingState(MapCacheItem updated) {
        this.tilesDownloaded = updated.getTilesDownloaded();
        this.bytesDownloaded = updated.getBytesDownloaded();
        this.withProblem = updated.withProblem;
    }

    /**
     * True once downloaded tiles reach the total: 200 of 200 gives 100. With tilesCount 0 the
     * double division yields NaN when nothing is downloaded (false) and infinity otherwise (true).
     */
    public boolean downloadCompleted() {
        return ((double) getTilesDownloaded() * 100) / (double) getTilesCount() >= 100;
    }

    /**
     * Rounds to the nearest whole percent: 2 of 3 tiles gives 66.67, returned as 67. With
     * tilesCount 0 and nothing downloaded, NaN rounds to 0.
     */
    public int getPercentCompleted() {
        return Math.round(((float) getTilesDownloaded() * 100) / (float) getTilesCount());
    }

    @Override
    public String toString() {
        return String.format("Cache item '%s', tiles count '%s', zoomMin '%s', zoomMax '%s', tilesDownloaded '%s', bytesDownloaded '%s', with problem '%s', stopped '%s' ", getTitle(), getTilesCount(), getZoomMin(), getZoomMax(), getTilesDownloaded(), getBytesDownloaded(), withProblem, stopped);
    }
}
