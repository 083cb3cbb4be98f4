/*
 * Acts as a host: loads the built skin APK into a new AssetManager by its file path and, for each
 * type/name listed in the skin property, prints the resolved id and a typed value. getIdentifier
 * uses the package name read from the archive itself.
 */
package com.example.skinapp;

import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does a host app's part. It opens target/skinapp.apk by its path and prints each
 * type/name of the system property skin (comma-separated) with its id and value.
 * Run: mvn -q test -Dtest=SkinHostExample -Dskin=color/transparent,string/app_name
 */
@RunWith(RobolectricTestRunner.class)
public class SkinHostExample {
    @Test
    public void loadSkin() throws Exception {
        String path = new File("target/skinapp.apk").getAbsolutePath();
        Resources host = RuntimeEnvironment.getApplication().getResources();
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo(path, 0);
        // Both the no-argument constructor and addAssetPath are reached by reflection, so the APK
        // can be added by path.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, path);
        Resources skin = new Resources(assets, host.getDisplayMetrics(), host.getConfiguration());
        System.out.println("skin package " + info.packageName + " from " + path);
        // With no property set, split yields one empty string, which ends up printed as not found.
        for (String typeAndName : System.getProperty("skin", "").split(",")) {
            String wanted = typeAndName.trim();
            String[] parts = wanted.split("/", 2);
            // An item without a slash skips lookup; like an unknown name, id 0 prints not found.
            int id = parts.length < 2 ? 0 : skin.getIdentifier(parts[1], parts[0], info.packageName);
            if (id == 0) {
                System.out.println(wanted + ": not found");
                continue;
            }
            // Colours print as eight hex digits with alpha first, drawables as their class name,
            // strings as text; any other type prints an empty value.
            String value = parts[0].equals("color") ? String.format("#%08x", skin.getColor(id, null))
                    : parts[0].equals("drawable") ? skin.getDrawable(id, null).getClass().getName()
                    : parts[0].equals("string") ? skin.getString(id) : "";
            System.out.printf("%s 0x%08x %s%n", wanted, id, value);
        }
    }
}
