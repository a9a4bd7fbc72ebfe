/*
 * Stores login details and user settings in one private SharedPreferences file behind a lazily
 * created singleton. String getters return an empty string when nothing is saved, boolean and
 * filter getters fall back to fixed defaults, and the full UserInfo object is kept as JSON.
 * removeAll clears every key this class writes, so later reads see those defaults again.
 */
package norravio.android.docscanner.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.syvodor.snap.entity.OptimizationType;

import norravio.android.sdk.module.UserInfo;
import norravio.android.sdk.util.JsonWrapper;
import norravio.android.sdk.util.Preconditions;
import norravio.android.sdk.util.StringUtils;

/**
 * 用户信息
 */
public class UserInfoRepository {

    private static final String SP_NAME = "preference.USER_INFO";
    private static final String KEY_USERNAME = "key.USERNAME";
    private static final String KEY_TOKEN = "key.TOKEN";
    private static final String KEY_MACHINE_NAME = "key.MACHINE_NAME";
    private static final String KEY_USER_INFO = "key.USER_INFO";
    private static final String KEY_AUTO_UPLOAD = "key.AUTO_UPLOAD";
    private static final String KEY_ONLY_WIFI = "key.ONLY_WIFI";
    private static final String KEY_USE_FLASH = "key.FLASH_MODE";
    private static final String KEY_IMAGE_FILTER = "key.IMAGE_FILTER";

    private static final String NORRAVIO_EMAIL_SUFFIX = "@norravio.net";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * repository to other threads.
     */
    private static volatile UserInfoRepository instance;

    /**
     * Only the first caller's context is used to open the preferences; later context arguments are
     * ignored.
     */
    public static UserInfoRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (UserInfoRepository.class) {
                if (instance == null) {
                    instance = new UserInfoRepository(context);
                }
            }
        }
        return instance;
    }

    private SharedPreferences mSharedPreferences;

    private UserInfoRepository(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        this.mSharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * All three values are checked before the first write, and each is then committed with its own
     * apply rather than in one edit.
     */
    public void saveUsernameAndTokenAndMachineName(String username, String token, String machineName) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(username));
        Preconditions.checkArgument(StringUtils.isNotEmpty(token));
        Preconditions.checkArgument(StringUtils.isNotEmpty(machineName));

        this.saveUsername(username);
        this.saveToken(token);
        this.saveMachineName(machineName);
    }

    private void saveUsername(String username) {
        mSharedPreferences.edit().putString(KEY_USERNAME, username).apply();
    }

    public String getUsername() {
        return mSharedPreferences.getString(KEY_USERNAME, "");
    }

    private void saveToken(String token) {
        mSharedPreferences.edit().putString(KEY_TOKEN, token).apply();
    }

    public String getToken() {
        return mSharedPreferences.getString(KEY_TOKEN, "");
    }

    private void saveMachineName(String machineName) {
        Preconditions.checkNotNull(machineName);

        mSharedPreferences.edit().putString(KEY_MACHINE_NAME, machineName).apply();
    }

    public String getMachineName() {
        return mSharedPreferences.getString(KEY_MACHINE_NAME, "");
    }

    public void saveUserInfo(@NonNull UserInfo userInfo) {
        Preconditions.checkNotNull(userInfo);

        // Stored as JSON text under one key, replacing any earlier value.
        String userInfoString = JsonWrapper.toJson(userInfo);
        mSharedPreferences.edit().putString(KEY_USER_INFO, userInfoString).apply();
    }

    @Nullable
    public UserInfo getUserInfo() {
        String userInfoString = mSharedPreferences.getString(KEY_USER_INFO, "");
        // An empty string means nothing was saved, so null is returned instead of parsing.
        if (!userInfoString.equals("")) {
            return JsonWrapper.fromJson(userInfoString, UserInfo.class);
        }
        return null;
    }

    public void saveAutoUpload(boolean autoUpload) {
        mSharedPreferences.edit().putBoolean(KEY_AUTO_UPLOAD, autoUpload).apply();
    }

    public boolean isAutoUpload() {
        // Auto-upload defaults to on when never set, while the Wi-Fi-only and flash settings
        // default to off.
        return mSharedPreferences.getBoolean(KEY_AUTO_UPLOAD, true);
    }

    public void saveOnlyWiFi(boolean onlyWiFi) {
        mSharedPreferences.edit().putBoolean(KEY_ONLY_WIFI, onlyWiFi).apply();
    }

    public boolean isOnlyWiFi() {
        return mSharedPreferences.getBoolean(KEY_ONLY_WIFI, false);
    }

    public void saveUseFlash(boolean useFlash) {
        mSharedPreferences.edit().putBoolean(KEY_USE_FLASH, useFlash).apply();
    }

    public boolean isUseFlash() {
        return mSharedPreferences.getBoolean(KEY_USE_FLASH, false);
    }

    public void saveImageFilter(OptimizationType imageFilter) {
        // Only the type's numeric code is stored; getImageFilter maps it back and uses the
        // GRAYSCALE code when nothing is set.
        mSharedPreferences.edit().putInt(KEY_IMAGE_FILTER, imageFilter.getCode()).apply();
    }

    public boolean isDebug() {
        String username = getUsername();
        // True only for usernames ending in the fixed email suffix; with no saved username, the
        // empty default never matches.
        return username != null && username.endsWith(NORRAVIO_EMAIL_SUFFIX);
    }

    public OptimizationType getImageFilter() {
        return OptimizationType.getByCode(
                mSharedPreferences.getInt(
                        KEY_IMAGE_FILTER,
                        OptimizationType.GRAYSCALE.getCode()));
    }

    public void removeAll() {
        // Removes all eight keys in one edit; apply updates memory at once and writes to disk in
        // the background.
        mSharedPreferences.edit()
                .remove(KEY_AUTO_UPLOAD)
                .remove(KEY_MACHINE_NAME)
                .remove(KEY_TOKEN)
                .remove(KEY_USERNAME)
                .remove(KEY_USER_INFO)
                .remove(KEY_ONLY_WIFI)
                .remove(KEY_USE_FLASH)
                .remove(KEY_IMAGE_FILTER)
                .apply();

    }
}
