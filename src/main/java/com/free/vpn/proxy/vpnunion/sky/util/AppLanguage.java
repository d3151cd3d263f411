/*
 * Loads the UI string table for one language as a JSON object held in a static field, and answers
 * key lookups from it. onInit picks a language code once by matching the device country against a
 * JSON config, and stores it in preferences. setLang then reads that language's text, preferring a
 * file under the app files directory and falling back to a bundled raw resource. getInstance must
 * run before any getString call, because the constructor is what creates the table.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import android.text.TextUtils;
import android.util.Log;

import com.free.vpn.proxy.vpnunion.sky.AppLoader;
import com.free.vpn.proxy.vpnunion.sky.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLanguage {
    /**
     * Shared by all lookups and replaced as a whole by each successful setLang.
     */
    private static JSONObject jsLang;
    private static AppLanguage instance;

    private AppLanguage() {
        jsLang = new JSONObject();
    }

    /**
     * Creates the instance on first call under a class lock, checking for null again inside the
     * lock so two threads cannot both construct it.
     */
    public static AppLanguage getInstance() {
        if (instance == null) {
            synchronized(AppLanguage.class) {
                if (instance == null) {
                    instance = new AppLanguage();
                }
            }
        }

        return instance;
    }

    public static String getString(String key) {
        return getString(key,"");
    }

    /**
     * Returns def when the key is absent or when reading it throws a JSONException.
     */
    public static String getString(String key,String def) {
        try {
            return AppLanguage.jsLang.has(key) ? AppLanguage.jsLang.getString(key) : def;
        } catch (JSONException e) {
            e.printStackTrace();
            return def;
        }
    }

    public void onInit() {
        // Detection runs only while no language is stored, so a saved code is never overwritten
        // here.
        if(TextUtils.isEmpty(SPUtil.getString("key.language"))) {
            // The device locale's country code, such as DE, is the match key.
            String country = AppLoader.applicationContext.getResources().getConfiguration().locale.getCountry();
            try {
                String result = getConfig();
                // An empty config, including one that failed to load, falls back to US.
                if (TextUtils.isEmpty(result))
                {
                    SPUtil.putString("key.language","US");
                    return;
                }

                JSONArray array = new JSONArray(result);

                int i = 0;

                while (true) {
                    if (i >= array.length()) {
                        break;
                    }

                    JSONObject item = array.getJSONObject(i);
                    // The first entry whose includes text contains the country wins; this is a
                    // substring check, so an includes value of "DE,AT" matches both DE and AT.
                    if (item.getString("includes").contains(country)) {
                        SPUtil.putString("key.language",item.getString("langKey"));
                        break;
                    }

                    ++i;
                }

                if(TextUtils.isEmpty(SPUtil.getString("key.language"))) {
                    SPUtil.putString("key.language","US");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs whether or not detection happened, and passes no listener.
        this.setLang(SPUtil.getString("key.language"),null);

    }

    /**
     * Maps a lowercase code to its bundled resource; any unknown code, us included, gets the US
     * table.
     */
    private static int langResId(String lang) {
        switch(lang) {
            case "cn":
                return R.raw.lang_cn;
            case "de":
                return R.raw.lang_de;
            case "fr":
                return R.raw.lang_fr;
            case "it":
                return R.raw.lang_it;
            case "jp":
                return R.raw.lang_jp;
            case "kp":
                return R.raw.lang_kp;
            case "pl":
                return R.raw.lang_pl;
            case "ru":
                return R.raw.lang_ru;
            case "th":
                return R.raw.lang_th;
            default:
                return R.raw.lang_us;
        }
    }

    public void setLang(String lang, InitLangInterface listener) {
        // An empty or unparsable text leaves the current table in place and reports false.
        String text = this.getLangTxt(lang.toLowerCase());
        if (!TextUtils.isEmpty(text)) {
            try {
                jsLang = new JSONObject(text);
                if (listener != null)
                listener.setLangResult(true);
            } catch (JSONException e) {
                if (listener != null)
                listener.setLangResult(false);
                e.printStackTrace();
            }
        }
        else
        {
            if (listener != null)
                listener.setLangResult(false);
        }
    }

    /**
     * Builds files/lang/lang_<code>.txt; when that file exists it wins over the bundled resource,
     * and each line read gets a trailing newline.
     */
    public String getLangTxt(String lang) {
        try {
            Log.e("AppLanguage",  AppLoader.applicationContext.getFilesDir() + "/lang/lang_" + lang.toLowerCase() + ".txt");
            File file = new File(AppLoader.applicationContext.getFilesDir() + "/lang/lang_" + lang.toLowerCase() + ".txt");

            String result = "";
            if (file.exists()) {
                FileInputStream fileis = new FileInputStream(file);
                InputStreamReader inputreader = new InputStreamReader(fileis);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";
                while ((line = buffreader.readLine()) != null) {
                    result += line + "\n";
                }
                fileis.close();

                return result;
            } else {
                // With no file, falls back to the raw resource chosen by langResId, so an unknown
                // code still yields the US text.
                InputStream stream = AppLoader.applicationContext.getResources().openRawResource(langResId(lang.toLowerCase()));
                InputStreamReader reader = new InputStreamReader(stream);
                BufferedReader bufferedReader = new BufferedReader(reader);
                String text = "";

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    text = text + line + "\n";
                }

                bufferedReader.close();
                reader.close();
                stream.close();

                return text;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns an empty string, which setLang treats as a failed load.
            return "";
        }
    }


    /**
     * Same file-then-resource lookup as getLangTxt, for the country-to-language JSON array that
     * onInit reads.
     */
    public String getConfig() {
        try {

            File file = new File(AppLoader.applicationContext.getFilesDir() + "/lang/lang_config.txt");

            String result = "";
            if (file.exists()) {
                FileInputStream fileis = new FileInputStream(file);
                InputStreamReader inputreader = new InputStreamReader(fileis);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";
                while ((line = buffreader.readLine()) != null) {
                    result += line + "\n";
                }
                fileis.close();

                return result;
            } else {

                InputStream stream = AppLoader.applicationContext.getResources().openRawResource(R.raw.lang_config);
                InputStreamReader reader = new InputStreamReader(stream);
                BufferedReader bufferedReader = new BufferedReader(reader);
                String text = "";

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    text = text + line + "\n";
                }

                bufferedReader.close();
                reader.close();
                stream.close();

                return text;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * setLang passes true only when the text parsed as JSON.
     */
    public interface InitLangInterface {
        void setLangResult(boolean success);
    }
}
