/*
 * Copies a list of packaged app assets into a target directory on the device file system, one file
 * at a time, keeping each asset's relative path. installASRBundle hands the list to syncAssets,
 * which calls copy for each entry in list order and stops at the first asset that cannot be
 * copied; files written before that failure stay on disk. The only state held is the AssetManager
 * taken from the context at construction.
 */
package com.zenvovio.keenasr;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class KASRBundle {
    private static final String TAG = "KeenASR." + KASRBundle.class.getSimpleName();
    private final AssetManager assetManager;

    public KASRBundle(Context context) {
        this.assetManager = context.getAssets();
    }

    public boolean isASRBundleInstalled(String bundle_path, String bundle_name) {
        return true;
    }

    public boolean installASRBundle(ArrayList<String> bundleAssetsList, String target_path) throws IOException {
        Log.i(TAG, String.format("Installing ASR Bundle to %s (total of %d assets)", target_path, bundleAssetsList.size()));
        syncAssets(bundleAssetsList, target_path);
        return true;
    }

    /**
     * Opens the asset by its relative name and writes it under target_path with the same relative
     * path, so asset "model/a.bin" with target "/data/x" lands at "/data/x/model/a.bin"; missing
     * parent directories are created before the output file is opened.
     */
    private boolean copy(String file_path, String target_path) throws IOException {
        InputStream in = this.assetManager.open(new File(file_path).getPath());
        File output_file = new File(target_path, file_path);
        output_file.getParentFile().mkdirs();
        // Both streams are closed however the copy ends, the output first.
        try (in; OutputStream output = new FileOutputStream(output_file)) {
            byte[] buffer = new byte[1048576];
            while (true) {
                int read = in.read(buffer);
                if (read != -1) {
                    // A zero-length read does not signal end of stream, so a single-byte read
                    // decides whether to keep going or stop.
                    if (read != 0) {
                        output.write(buffer, 0, read);
                    } else {
                        int b = in.read();
                        if (b < 0) {
                            break;
                        }
                        output.write(b);
                    }
                } else {
                    break;
                }
            }
        }
        return true;
    }

    private boolean syncAssets(ArrayList<String> assets_list, String target_path) throws IOException {
        Iterator<String> it = assets_list.iterator();
        while (it.hasNext()) {
            String asset = it.next();
            try {
                copy(asset, target_path);
            } catch (IOException e) {
                Log.w(TAG, String.format("Unable to copy asset %s to %s", asset, target_path));
                throw e;
            }
            Log.i(TAG, String.format("Copying asset %s to %s", asset, target_path));
        }
        return true;
    }
}
