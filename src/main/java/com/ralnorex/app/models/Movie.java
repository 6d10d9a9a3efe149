/*
 * Holds one movie as parsed from JSON by Jackson and passed around as a Serializable object, with
 * getters that turn raw server text into usable values. Ratings arrive as strings and are
 * converted to floats, with comma decimals accepted and 0 returned on any failure. Five numbered
 * image slots are collapsed into one path, preferring the highest-numbered slot that is filled.
 * setGenres and setEnddate are the only setters.
 */
package com.ralnorex.app.models;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Movie implements Serializable {

    /**
     * Fixed, so serialized Movie objects stay readable after field changes that keep serialization
     * compatibility.
     */
    private static final long serialVersionUID = -1107800781358196071L;
    @JsonProperty
    private String id;
    @JsonProperty
    private String title;
    @JsonProperty
    private String articleUrl;
    @JsonProperty
    private String rating;
    @JsonProperty
    private String predictedRating;
    @JsonProperty
    private String smallImageAbsolutePath;
    @JsonProperty
    private String smallImagePath;
    @JsonProperty
    private String smallImageTwoAbsolutePath;
    @JsonProperty
    private String smallImageTwoPath;
    @JsonProperty
    private String smallImageThreeAbsolutePath;
    @JsonProperty
    private String smallImageThreePath;
    @JsonProperty
    private String smallImageFourAbsolutePath;
    @JsonProperty
    private String smallImageFourPath;
    @JsonProperty
    private String smallImageFiveAbsolutePath;
    @JsonProperty
    private String smallImageFivePath;
    /**
     * Starts empty rather than null, so callers can iterate it even when the JSON has no genreIds
     * key.
     */
    @JsonProperty
    private ArrayList<Integer> genreIds = new ArrayList<>();
    @JsonProperty
    private String description;
    /**
     * Defaults to 0 when the JSON lacks this key, but an explicit null in the JSON still
     * overwrites it.
     */
    @JsonProperty
    private Integer productionYear = 0;
    @JsonProperty
    private String runtimeInHours;
    @JsonProperty
    private Integer runtimeInMinutes;
    @JsonProperty
    private String actors;
    @JsonProperty
    private String directors;
    @JsonProperty
    private String qBrickTrailerAssetId;
    @JsonProperty
    private String qbrickAssetId;
    @JsonProperty
    private String qbrickOptDataField;
    @JsonProperty
    private String qbrickReadToken;
    @JsonProperty
    private String ageRating;
    /**
     * Starts as an empty string and is filled by setGenres.
     */
    private String genres = "";
    @JsonProperty
    private String streamPrice;
    @JsonProperty
    private String currencyCode;
    @JsonProperty
    private ArrayList<Trailer> trailers;
    @JsonProperty
    private boolean userHasAccessToStream;
    @JsonProperty
    private String enddate;

    public Movie() {
    }

    public Movie(String id, String title) {
        super();
        this.id = id;
        this.title = title;
    }


    /**
     * Builds a partial movie in which every other field keeps its default, so genreIds is empty
     * and productionYear is 0.
     */
    public Movie(String id, String title, String articleUrl, String rating, String smallImageAbsolutePath, String smallImagePath) {
        super();
        this.id = id;
        this.title = title;
        this.articleUrl = articleUrl;
        this.rating = rating;
        this.smallImageAbsolutePath = smallImageAbsolutePath;
        this.smallImagePath = smallImagePath;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public String getRating() {
        return rating;
    }

    /**
     * Returns 0 for an empty rating, and also when rating is null or not numeric, because the
     * resulting exception is swallowed. A comma is swapped for a dot first, so "7,5" becomes "7.5"
     * and yields 7.5f.
     */
    public float getRatingFloat() {
        float f = 0;
        try {
            if (!rating.equals("")) {
                f = Float.valueOf(rating.replaceAll(",", "."));
            }
        } catch (Exception ex) {
        }
        return f;
    }

    public String getPredictedRating() {
        return predictedRating;
    }

    /**
     * Uses the same parsing as getRatingFloat but returns a boxed value. A null predictedRating
     * throws inside the try and falls back to 0.
     */
    public Float getPredictedRatingFloat() {
        Float f;
        try {
            f = predictedRating.equals("") ? 0.0F : Float.valueOf(predictedRating.replaceAll(",", ".")).floatValue();
        } catch (Exception ex) {
            f = 0.0F;
        }
        return f;
    }

    /**
     * Each later non-empty slot overwrites the earlier choice, so with slots two and four filled,
     * the path in slot four wins. smallImageAbsolutePath is returned only when slots two to five
     * are all null or empty, even if it is itself empty.
     */
    public String getSmallImageAbsolutePath() {
        String temp = smallImageAbsolutePath;
        if (!TextUtils.isEmpty(smallImageTwoAbsolutePath)) {
            temp = smallImageTwoAbsolutePath;
        }
        if (!TextUtils.isEmpty(smallImageThreeAbsolutePath)) {
            temp = smallImageThreeAbsolutePath;
        }
        if (!TextUtils.isEmpty(smallImageFourAbsolutePath)) {
            temp = smallImageFourAbsolutePath;
        }
        if (!TextUtils.isEmpty(smallImageFiveAbsolutePath)) {
            temp = smallImageFiveAbsolutePath;
        }
        return temp;
    }

    /**
     * Applies the same precedence as getSmallImageAbsolutePath to the relative paths.
     */
    public String getSmallImagePath() {
        String temp = smallImagePath;
        if (!TextUtils.isEmpty(smallImageTwoPath)) {
            temp = smallImageTwoPath;
        }
        if (!TextUtils.isEmpty(smallImageThreePath)) {
            temp = smallImageThreePath;
        }
        if (!TextUtils.isEmpty(smallImageFourPath)) {
            temp = smallImageFourPath;
        }
        if (!TextUtils.isEmpty(smallImageFivePath)) {
            temp = smallImageFivePath;
        }
        return temp;
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes are seen by this movie.
     */
    public ArrayList<Integer> getGenreIds() {
        return genreIds;
    }

    public String getDescription() {
        return description;
    }

    public Integer getProductionYear() {
        return productionYear;
    }

    public String getRuntimeInHours() {
        return runtimeInHours;
    }

    public Integer getRuntimeInMinutes() {
        return runtimeInMinutes;
    }

    public String getActors() {
        return actors;
    }

    public String getDirectors() {
        return directors;
    }

    public String getqBrickTrailerAssetId() {
        return qBrickTrailerAssetId;
    }

    public String getQbrickAssetId() {
        return qbrickAssetId;
    }

    public String getQbrickOptDataField() {
        return qbrickOptDataField;
    }

    public String getQbrickReadToken() {
        return qbrickReadToken;
    }

    public String getAgeRating() {
        return ageRating;
    }

    public String getGenres() {
        return genres;
    }

    public String getStreamPrice() {
        return streamPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }


    public void setGenres(String genres) {
        this.genres = genres;
    }

    @Override
    public String toString() {
        // Prints only id and title, for example Movie{id: 12, title: X}.
        final StringBuilder sb = new StringBuilder("Movie{");
        sb.append("id: ").append(id).append(", ");
        sb.append("title: ").append(title);
        sb.append('}');
        return sb.toString();
    }

    public ArrayList<Trailer> getTrailers() {
        return trailers;
    }

    public boolean isUserHasAccessToStream() {
        return userHasAccessToStream;
    }

    public String getEnddate() {
        return enddate;
    }

    public void setEnddate(String enddate) {
        this.enddate = enddate;
    }
}
