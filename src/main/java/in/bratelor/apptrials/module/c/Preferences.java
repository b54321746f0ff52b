/*
 * Reads and writes a few app settings in one private SharedPreferences file: a rating prompt flag
 * and counter, an image base URL and integers by any key. Every setter opens a new editor and
 * commits synchronously, and every getter falls back to false or 0 when the key is absent.
 */
package in.bratelor.apptrials.module.c;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    protected Context context;
    /**
     * Per object, not static: getInstance creates one further Preferences with the same context
     * and returns it on each later call to that same object.
     */
    private Preferences instance;

    public Preferences(Context context) {
        this.context = context;
    }

    public Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences(context);
        }

        return instance;
    }

    public void setImageBaseUrl(String baseUrl) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString("imgeBaseUrl", baseUrl);
        editor.commit();
    }

    public void setDisplayRate(boolean displayRate) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("displayRate", displayRate);
        editor.commit();
    }

    public boolean isDisplayRate() {
        SharedPreferences settings = getPreferences();
        return settings.getBoolean("displayRate", false);
    }

    public void setDisplayRateCounter(int displayRateCounter) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("displayRateCounter", displayRateCounter);
        editor.commit();
    }

    public int getDisplayRateCounter() {
        SharedPreferences settings = getPreferences();
        return settings.getInt("displayRateCounter", 0);
    }

    /**
     * Clears the flag and the counter with two separate commits.
     */
    public void resetDisplayRate() {
        setDisplayRate(false);
        setDisplayRateCounter(0);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("SmartShoppr", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    public void setIntValue(String key, int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getIntValue(String key) {
        SharedPreferences settings = getPreferences();
        return settings.getInt(key, 0);
    }
}
