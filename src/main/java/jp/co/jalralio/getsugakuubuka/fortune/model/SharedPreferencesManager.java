package jp.co.jalralio.getsugakuubuka.fortune.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings. Java, so that Kotlin callers may use both spm.contractDate and
 * spm.setContractDate(..).
 */
public class SharedPreferencesManager {
    private final SharedPreferences preferences;

    public SharedPreferencesManager(Context context) {
        preferences = context.getSharedPreferences("fortune", Context.MODE_PRIVATE);
    }

    /** "yyyy-MM-dd 12:00:00.000+09:00" of the last monthly contract, "" when none. */
    public String getContractDate() {
        return preferences.getString("contractDate", "");
    }

    public void setContractDate(String contractDate) {
        preferences.edit().putString("contractDate", contractDate).apply();
    }

    /** The category key MenuListActivity shows; the text "null" means none chosen. */
    public String getShownMenuListCategory() {
        return preferences.getString("shownMenuListCategory", "null");
    }

    public void setShownMenuListCategory(String shownMenuListCategory) {
        preferences.edit().putString("shownMenuListCategory", shownMenuListCategory).apply();
    }

    public boolean isReviewd() {
        return preferences.getBoolean("isReviewd", false);
    }

    public void setReviewd(boolean isReviewd) {
        preferences.edit().putBoolean("isReviewd", isReviewd).apply();
    }

    /** "1" shows the banner under free and trial results. */
    public String getShowAdFlag() {
        return preferences.getString("showAdFlag", "1");
    }
}
