/*
 * Checks that KASRBundle copies only the asset paths it is given into a target directory, keeping
 * each path relative to that directory. It also checks what happens when one asset is missing.
 * Both tests install into the same bundles folder under the app's files directory. The second test
 * shows that copying runs in list order, stops at the first failure and keeps the files copied
 * before it.
 */
package com.zenvovio.keenasr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KASRBundleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each asset lands at target plus its asset path, so asr-bundle-en/decode.conf becomes
     * bundles/asr-bundle-en/decode.conf.
     */
    private final File target = new File(context.getFilesDir(), "bundles");

    @Test
    public void installsListedAssetsUnderTheirRelativePaths() throws IOException {
        ArrayList<String> assets = new ArrayList<String>(Arrays.asList(
                "asr-bundle-en/decode.conf", "asr-bundle-en/lang/lexicon.txt"));

        assertTrue(new KASRBundle(context).installASRBundle(assets, target.getPath()));

        assertEquals("test bundle file lang/lexicon.txt", Files.readAllLines(
                new File(target, "asr-bundle-en/lang/lexicon.txt").toPath()).get(0));
        assertTrue(new File(target, "asr-bundle-en/decode.conf").isFile());
        // final.mdl is an asset that other tests install, but it was not listed here, so its
        // absence shows that only listed names are copied.
        assertFalse(new File(target, "asr-bundle-en/final.mdl").exists());
    }

    @Test
    public void missingAssetThrowsAndKeepsTheFilesCopiedBefore() {
        ArrayList<String> assets = new ArrayList<String>(Arrays.asList(
                "asr-bundle-en/decode.conf", "asr-bundle-en/missing.conf", "asr-bundle-en/final.mdl"));
        try {
            new KASRBundle(context).installASRBundle(assets, target.getPath());
            fail("a missing asset must throw");
        } catch (IOException expected) {
        }
        // The file copied before the missing one stays in place, so a failed install is not rolled
        // back.
        assertTrue(new File(target, "asr-bundle-en/decode.conf").isFile());
        // final.mdl follows the missing file in the list, so its absence shows the copy stops at
        // the first failure instead of skipping it.
        assertFalse(new File(target, "asr-bundle-en/final.mdl").exists());
    }
}
