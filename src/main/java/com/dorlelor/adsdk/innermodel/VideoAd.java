/*
 * Holds a video ad's texts and file path together with the playback duration and position the
 * player records, and moves all six through a Parcel so that state survives being passed or saved.
 * It turns the stored path into a playable file path, reports the start of playback through
 * Ad.ping, and asks the package manager whether the end view should be shown.
 */
package com.dorlelor.adsdk.innermodel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.io.File;

/**
 * One video ad (JSON keys: title, package_name, start_url, video_path). video_path is the local
 * file the video was downloaded to; a relative path is taken under the app's files directory.
 * Parcelable so it can travel to VideoAdActivity in the "video_obj" extra.
 */
public class VideoAd implements Parcelable {
    private final String title;
    private final String packageName;
    private final String startUrl;
    private final String videoPath;
    /**
     * Set only through the setters or the Parcel constructor and read only by writeToParcel, so
     * they live on across parcelling; the JSON constructor leaves them at 0.
     */
    private int duration;
    private int currentPosition;

    public VideoAd(JSONObject json) {
        title = json.optString("title");
        packageName = json.optString("package_name");
        startUrl = json.optString("start_url");
        videoPath = json.optString("video_path");
    }

    /**
     * Same field order as writeToParcel, with the two ints last.
     */
    private VideoAd(Parcel in) {
        title = in.readString();
        packageName = in.readString();
        startUrl = in.readString();
        videoPath = in.readString();
        duration = in.readInt();
        currentPosition = in.readInt();
    }

    public String getTitle() {
        return title;
    }

    /**
     * An absolute path is used as is; for example video_path videos/a.mp4 with files directory
     * /data/app/files gives /data/app/files/videos/a.mp4.
     */
    public String getVideoPath(Context context) {
        if (new File(videoPath).isAbsolute()) {
            return videoPath;
        }
        return new File(context.getFilesDir(), videoPath).getPath();
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * Tells the ad server playback began by requesting the start URL.
     */
    public void reportStart(Context context) {
        Ad.ping(context, startUrl);
    }

    /**
     * The end view advertises the app, so it is only worth showing while the app is not
     * installed.
     */
    public boolean shouldShowEndView(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // is the only way to get true here.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(packageName);
        dest.writeString(startUrl);
        dest.writeString(videoPath);
        dest.writeInt(duration);
        dest.writeInt(currentPosition);
    }

    public static final Creator<VideoAd> CREATOR = new Creator<VideoAd>() {
        @Override
        public VideoAd createFromParcel(Parcel in) {
            return new VideoAd(in);
        }

        @Override
        public VideoAd[] newArray(int size) {
            return new VideoAd[size];
        }
    };
}
