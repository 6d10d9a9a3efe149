/*
 * Bundles subtitle rows grouped under string keys with the asset id they belong to, so the whole
 * set can be kept through Java serialization.
 */
package com.ralnorex.app.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SavedSubtitleRows implements Serializable {
    /**
     * Serializing this object succeeds only if the row lists held in the map are serializable too.
     */
    HashMap<String, ArrayList<SubtitleRow>> mSavedSubtitleRowsData;
    private String assetId;


    public HashMap<String, ArrayList<SubtitleRow>> getSavedSubtitleRowsData() {
        return mSavedSubtitleRowsData;
    }

    public void setSavedSubtitleRowsData(HashMap<String, ArrayList<SubtitleRow>> mSavedSubtitleRowsData) {
        this.mSavedSubtitleRowsData = mSavedSubtitleRowsData;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }
}
