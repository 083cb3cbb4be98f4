/*
 * Robolectric tests that check the app's own resources against R and check that the built APK,
 * loaded by path, gives the same ids R holds. The tests cover names, colour alpha, drawables, the
 * manifest label and theme, and getIdentifier on the loaded APK.
 */
package com.example.skinapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.TypedValue;
import java.io.File;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkinResourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Resources resources = app.getResources();

    @Test
    public void everyNumberOfRNamesItsOwnEntry() throws Exception {
        int count = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                assertEquals(field.getName(), type.getSimpleName(), resources.getResourceTypeName(id));
                count++;
            }
        }
        // Pins the total so that a missing or extra resource is also caught.
        assertEquals(235, count);
    }

    @Test
    public void coloursKeepTheirAlpha() {
        // 0x80000000 is black at half alpha; an exact int compare checks that the alpha byte
        // survives.
        assertEquals(0x80000000, resources.getColor(R.color.black_trans_50, null));
        assertEquals(0, resources.getColor(R.color.transparent, null));
    }

    @Test
    public void everyDrawableLoads() throws Exception {
        for (Field field : R.drawable.class.getDeclaredFields()) {
            assertNotNull(field.getName(), resources.getDrawable(field.getInt(null), null));
        }
    }

    @Test
    public void applicationIsLabelledAndThemed() {
        ApplicationInfo info = app.getApplicationInfo();
        assertEquals("SkinApp", info.loadLabel(app.getPackageManager()).toString());
        // The manifest's theme reference must equal R's id, which depends on the manifest
        // references being renumbered.
        assertEquals(R.style.AppTheme, info.theme);
        Resources.Theme theme = resources.newTheme();
        theme.applyStyle(R.style.AppTheme, true);
        // Resolving a framework attribute through the applied style shows the theme's parent chain
        // loads.
        assertTrue(theme.resolveAttribute(android.R.attr.windowBackground, new TypedValue(), true));
    }

    @Test
    public void apkLoadedByPathAnswersNamesWithRNumbers() throws Exception {
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class)
                .invoke(assets, new File("target/skinapp.apk").getAbsolutePath());
        Resources skin = new Resources(assets, resources.getDisplayMetrics(), resources.getConfiguration());
        String pkg = "com.example.skinapp";
        assertEquals(R.color.qvideo_skin_color_text_primary, skin.getIdentifier("qvideo_skin_color_text_primary", "color", pkg));
        assertEquals(R.drawable.trans, skin.getIdentifier("trans", "drawable", pkg));
        assertEquals(R.string.app_name, skin.getIdentifier("app_name", "string", pkg));
        assertEquals(0, skin.getIdentifier("no_such_colour", "color", pkg));
    }
}
