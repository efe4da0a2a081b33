/*
 * Extracts track tags from an asset's file descriptor with MediaMetadataRetriever and hands the
 * resulting TrackInfo, or null on failure, to the receiver through deliver.
 */
package com.obneren.Mouh_Milano_2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its descriptor, which it closes.
 */
public class AssetFetchTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

    private final InfoResponseReceiver receiver;

    public AssetFetchTask(InfoResponseReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; the offset and length select the asset's bytes
            // within the larger file the descriptor points into.
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(),
                    descriptors[0].getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is always released and the
            // descriptor closed.
            TrackInfo.release(retriever);
            try {
                descriptors[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(receiver, info);
    }
}
