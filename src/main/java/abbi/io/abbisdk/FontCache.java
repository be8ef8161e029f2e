/*
 * Process-wide cache that maps font names to font files found in the app's assets, and resolves
 * names to Typeface objects. The name-to-entry map is built by a recursive asset scan for otf and
 * ttf files. It is persisted as JSON in SDK preferences under a cache name carrying the app
 * version, so later runs read it back instead of scanning. updateCacheName triggers the load, and
 * getFontNames calls it if the map is still null. loadTypeface only consults the in-memory map,
 * with a res/font fallback, so it finds no asset fonts until a load has happened. getFontNames
 * merges the map keys with field names of R$font classes found through the package name.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FontCache {

    /**
     * Preferences file name for the persisted map; updateCacheName extends it with an app version
     * suffix.
     */
    @NonNull
    private String cacheName = SdkPreferences.appPrefix + ".fonts.cache";
    @Nullable
    private static volatile FontCache instance = null;
    @Nullable
    private JSONObject fontsMap = null;
    private static final Object LOCK = new Object();


    /**
     * The suffix is appended to the current value, not to the base name. The load that follows
     * returns early if a non-empty map is already in memory.
     */
    public void updateCacheName() {
        this.cacheName += "_" + UserData.getInstance().getAppVersion();
        initFontsCache();
    }


    /**
     * Double-checked creation: the volatile field and the second check inside LOCK ensure that
     * threads racing on the first call all get the same instance.
     */
    @NonNull
    public static FontCache getInstance() {
        FontCache result = instance;
        if (result == null) {
            synchronized (LOCK) {
                result = instance;
                if (result == null) {
                    instance = result = new FontCache();
                }
            }
        }
        return result;
    }


    /**
     * A map entry's path is first tried as a file path and, if that throws or yields null, as an
     * asset path; scanned entries hold asset-relative paths.
     */
    @Nullable
    public Typeface loadTypeface(@NonNull Context context, String fontName) {

        Typeface fontT = null;
        // load Typeface from the path stored in the fonts map (file first, then assets)
        try {
            if (fontsMap != null && fontsMap.opt(fontName) != null) {
                JSONObject jfont = (JSONObject) fontsMap.opt(fontName);
                String fontPath = jfont.optString("path");
                try {
                    fontT = Typeface.createFromFile(fontPath);
                } catch (Exception ignored) {
                }
                if (null == fontT) {
                    fontT = Typeface.createFromAsset(context.getAssets(), fontPath);
                }
            } else {
                Logger.logDebug("mFontsMap not in cache ");
            }

        } catch (Exception e) {
            Logger.logDebug("Err getFontTypeFace :" + e.toString());
        }

        try {
            // Fallback for names not in the map, only above Android O: a res/font resource of that
            // name. getIdentifier gives 0 when none exists, getFont then throws, and the exception
            // is swallowed, leaving null.
            if (null == fontT && Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                int font = context.getResources().getIdentifier(fontName, "font", context.getPackageName());
                fontT = context.getResources().getFont(font);
            }
        } catch (Exception ignored) {
        }
        return fontT;
    }

    /**
     * Synchronized so that concurrent callers do not both trigger the lazy cache load.
     */
    @NonNull
    synchronized public JSONArray getFontNames(@NonNull Application application) {
        JSONArray res = new JSONArray();
        try {
            // names from the cached assets fonts map, then from R$font of the package and its parent packages
            if (fontsMap == null) {
                Logger.logDebug("mFontsMap not in cache");
                updateCacheName();
            }
            if (fontsMap != null) {

                Iterator<String> keys = fontsMap.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    res.put(key);
                }

                try {
                    String applicationPackageName = application.getPackageName();
                    String[] nameParts = applicationPackageName.split("\\.");
                    // Walks the package name from longest to shorter prefixes, trying each
                    // prefix's R$font class. With a name like com.example.app it tries
                    // com.example.app.R$font, then com.example.R$font, but never the single first
                    // segment. Missing classes are swallowed per step.
                    for (int i = nameParts.length - 1; i > 0; i--) {
                        try {
                            Class r_font_class = Class.forName(applicationPackageName + ".R$font");
                            Field fonts[] = r_font_class.getDeclaredFields();

                            for (Field font : fonts) {
                                boolean add = true;

                                // Linear scan so that a resource font with the same name as an
                                // asset font, or one seen in an earlier R$font class, is listed
                                // once.
                                for (int j = 0; j < res.length(); j++) {
                                    if (res.getString(j).equals(font.getName())) {
                                        add = false;
                                    }
                                }

                                if (add) {
                                    res.put(font.getName());
                                }

                            }

                        } catch (Throwable ignored) {
                        }
                        applicationPackageName = applicationPackageName.replace("." + nameParts[i], "");
                    }
                } catch (Throwable t) {
                    Logger.logError("getting fonts from resources: " + t.getMessage());
                }
            }
        } catch (Exception e) {
            Logger.logDebug("===ERR Failed getFontsNames :" + e.toString());
        }

        return res;
    }

    /**
     * The in-memory map is set before persisting, so it is usable even if writing the preferences
     * fails.
     */
    private void storeFonts(@NonNull JSONObject fonts) {

        try {
            this.fontsMap = fonts;
            SdkPreferences.getInstance().putUserValue(this.cacheName, "fonts.key", fonts.toString());
        } catch (Exception e) {
            Logger.logError("===ERR Failed storeFonts :" + e.toString());
        }
    }

    /**
     * Reuses a non-empty in-memory map, else the persisted JSON string, and only scans assets when
     * nothing is stored. When no Application is available the scan is skipped, an empty object is
     * stored, and later loads read that back instead of rescanning.
     */
    private void initFontsCache() {

        if (fontsMap != null && fontsMap.length() > 0) {
            Logger.logDebug("initFontsCache already done");
            return;
        }

        try {
            Logger.logDebug("initFontsCache");

            // Extensions are matched exactly and case-sensitively against the part after the first
            // dot.
            HashSet<String> fontsExtensions = new HashSet<>();
            fontsExtensions.add("otf");
            fontsExtensions.add("ttf");

            String fontsCache = SdkPreferences.getInstance().getUserString(this.cacheName, "fonts.key");
            if (fontsCache == null || "".equals(fontsCache)) {
                //not found fonts cache we need to find right now
                try {

                    JSONObject fontsResources = new JSONObject();

                    HashSet<String> asserPaths = new HashSet<>();

                    Application app = ABBI.getApp();
                    if (app != null) {

                        Context context = app.getApplicationContext();

                        scanAssets(context, fontsResources, "", fontsExtensions, asserPaths, 0);
                    }

                    Logger.logDebug(fontsResources.toString());

                    storeFonts(fontsResources);
                } catch (Exception e) {
                    Logger.printIfDebug(e);
                }
            } else {
                //got fonts from cache we need store in memory map
                JSONObject fontsR = new JSONObject(fontsCache);
                storeFonts(fontsR);
                Logger.logDebug("Fonts cache was Found");
            }
        } catch (Exception e) {
            Logger.logDebug("===== ERR initFontsCache  , err " + e.toString());
        }
    }

    /**
     * Depth-first scan of asset directories that fills fontsResources. It returns false to stop
     * the whole scan: on a path already visited, on the empty root path below level 0, or on any
     * exception. Entries found before a stop stay in the map. A plain file lists as empty, so its
     * call returns true and the parent then checks it as a font.
     */
    private boolean scanAssets(@NonNull Context context, @NonNull JSONObject fontsResources, @NonNull String path, @NonNull Set<String> fontsExtensions, @NonNull Set<String> validatedPath, int level) {
        try {
            if (validatedPath.contains(path) || ("".equals(path) && level > 0)) {
                Logger.logDebug("stackoverflow validation failed " + path, 3);
                return false;
            }

            validatedPath.add(path);

            String[] list = context.getAssets().list(path);
            if (null != list && list.length > 0) {
                // The root lists bare names, while deeper levels need the directory prefix to form
                // full asset paths.
                String pathToCheck = "".equals(path) ? "" : path + "/";
                for (String file : list) {
                    // Any child returning false makes this level return false at once, so a single
                    // failure ends the scan at every level.
                    if ("".equals(pathToCheck + file) || !scanAssets(context, fontsResources, pathToCheck + file, fontsExtensions, validatedPath, level + 1)) {
                        return false;
                    } else {
                        //put in the Map
                        String[] nameParts = file.split("\\.");
                        if (nameParts.length > 1) {
                            if (fontsExtensions.contains(nameParts[1])) {

                                //add json in the map
                                final JSONObject jfont = new JSONObject();
                                jfont.put("name", nameParts[0]);
                                jfont.put("path", pathToCheck + file);
                                jfont.put("type", "resource");
                                fontsResources.put(jfont.optString("name"), jfont);

                            } else {
                                Logger.logDebug("not ttf file", 3);
                            }

                        }

                    }
                }

            }

            return true;
        } catch (Exception ignored) {
            return false;
        }
    }


}
