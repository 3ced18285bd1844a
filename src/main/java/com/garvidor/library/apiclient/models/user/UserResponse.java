/*
 * Holds a user record as the backend returns it: id, external identifier, token, creation time,
 * device analytics, platform number, owning app and links. Gson fills the public fields through
 * their @SerializedName keys, and the getters and toString only read those fields back.
 */
package com.garvidor.library.apiclient.models.user;

import com.garvidor.library.apiclient.models.common.Links;
import com.garvidor.library.apiclient.models.registration.GarvidorDeviceAnalytics;
import com.garvidor.library.apiclient.models.registration.FkApp;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserResponse {

    /**
     * A primitive int, so a response without "idUser" leaves 0 rather than null; mPlatform behaves
     * the same way.
     */
    @Expose
    @SerializedName("idUser")
    public int mIdUser;

    @Expose
    @SerializedName("externalIdentifier")
    public String mExternalIdentifier;

    @Expose
    @SerializedName("token")
    public String mToken;

    /**
     * Kept as the raw JSON string; nothing in this class parses it into a date.
     */
    @Expose
    @SerializedName("createdAt")
    public String mCreatedAt;

    /**
     * The JSON key is "device" and the getter is getDevice, even though the field is named
     * mAnalytics.
     */
    @Expose
    @SerializedName("device")
    public GarvidorDeviceAnalytics mAnalytics;

    @Expose
    @SerializedName("platform")
    public int mPlatform;

    @Expose
    @SerializedName("fkApp")
    public FkApp mFkApp;

    /**
     * The "_links" key, leading underscore included, maps onto mLinks.
     */
    @Expose
    @SerializedName("_links")
    public Links mLinks;

    public UserResponse(int idUser, String externalIdentifier, String token, String createdAt, GarvidorDeviceAnalytics analytics, int platform, FkApp fkApp, Links links) {
        this.mIdUser = idUser;
        this.mExternalIdentifier = externalIdentifier;
        this.mToken = token;
        this.mCreatedAt = createdAt;
        this.mAnalytics = analytics;
        this.mPlatform = platform;
        this.mFkApp = fkApp;
        this.mLinks = links;
    }

    /**
     * @return The mCreatedAt
     */
    public String getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * @return The mAnalytics
     */
    public GarvidorDeviceAnalytics getDevice() {
        return mAnalytics;
    }

    /**
     * @return The mExternalIdentifier
     */
    public String getExternalIdentifier() {
        return mExternalIdentifier;
    }

    /**
     * @return The mFkApp
     */
    public FkApp getFkApp() {
        return mFkApp;
    }

    /**
     * @return The mIdUser
     */
    public int getIdUser() {
        return mIdUser;
    }

    /**
     * @return The mLinks
     */
    public Links getLinks() {
        return mLinks;
    }

    /**
     * @return The mPlatform
     */
    public int getPlatform() {
        return mPlatform;
    }

    /**
     * @return The mToken
     */
    public String getToken() {
        return mToken;
    }

    /**
     * Builds a one-line dump of every field. Nested objects appear through their own toString, and
     * null fields print as null.
     */
    @Override
    public String toString() {
        return "UserResponse{" +
                "mIdUser=" + mIdUser +
                ", mExternalIdentifier='" + mExternalIdentifier + '\'' +
                ", mToken='" + mToken + '\'' +
                ", mCreatedAt='" + mCreatedAt + '\'' +
                ", mAnalytics=" + mAnalytics +
                ", mPlatform=" + mPlatform +
                ", mFkApp=" + mFkApp +
                ", mLinks=" + mLinks +
                '}';
    }
}
