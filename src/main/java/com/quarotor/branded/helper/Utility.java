package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Setting;

import io.realm.Realm;

public class Utility {

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // getSystemService may return null; in that case this reports not in car mode.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * Whether this build is the radioPup flavour, which plays the recent station instead of one
     * branded station.
     */
    public static boolean isRadiopup() {
        // Read from a boolean resource, so the flavour is fixed per build and cannot change at
        // runtime.
        return BrandedApplication.getContext().getResources().getBoolean(R.bool.is_radiopup);
    }

    /**
     * The station site's address: the stored "baseUrl" setting when there is one, else the
     * base_url string.
     */
    public static String buildBaseUrl(Context context) {
        // A stored "baseUrl" setting overrides the bundled string resource.
        return getSettingValue("baseUrl", context.getString(R.string.base_url));
    }

    /** The value of the stored setting of that name, else defaultValue. */
    public static String getSettingValue(String settingName, String defaultValue) {
        Realm realm = Realm.getDefaultInstance();
        // Names are not unique in the query. When several settings share a name, the first match
        // wins.
        Setting setting = realm.where(Setting.class).equalTo("settingName", settingName).findFirst();
        realm.close();
        // A stored setting wins even if its value is null. defaultValue is used only when no
        // setting has that name.
        return setting != null ? setting.getSettingValue() : defaultValue;
    }
}
