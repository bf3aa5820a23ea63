/*
 * Holds ad switches and ad unit ids that only getters expose. Values come in by matching field
 * names to the node's keys, so renaming a field cuts it off from its value. Int flags left at 0
 * keep the matching ads off, and the empty strings mean an id was not supplied.
 */
package config;

/**
 * The remote config: the database's "user" node mapped onto these fields by name. A new one, before
 * any node arrives, turns every ad off (flags 0) and has empty ids and URL.
 */
public class AdConfig {

    /**
     * An int flag, like showAdmob and showFacebook; 0 is the default off state.
     */
    private int bannerStatus;
    private String bannerId = "";
    private int showAdmob;
    private String admobAppId = "";
    private String admobBannerId = "";
    private String admobInterstitialId = "";
    private int showFacebook;
    private String facebookInterstitialId = "";
    private String facebookNativeId = "";
    private String moreAppsUrl = "";

    public int getBannerStatus() {
        return bannerStatus;
    }

    public String getBannerId() {
        return bannerId;
    }

    public int getShowAdmob() {
        return showAdmob;
    }

    public String getAdmobAppId() {
        return admobAppId;
    }

    public String getAdmobBannerId() {
        return admobBannerId;
    }

    public String getAdmobInterstitialId() {
        return admobInterstitialId;
    }

    public int getShowFacebook() {
        return showFacebook;
    }

    public String getFacebookInterstitialId() {
        return facebookInterstitialId;
    }

    public String getFacebookNativeId() {
        return facebookNativeId;
    }

    public String getMoreAppsUrl() {
        return moreAppsUrl;
    }
}
