/*
 * Copies a bundled asset into the app's private files directory and returns the path of the copy.
 * Only the asset's base name is kept, so assets in different folders that share a name land on the
 * same file. Each call writes a fresh copy, and any exception leads to the empty-string return.
 */
package eu.chainfire.lumen.drivers;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileExtractor {
    public static String extractAsset(Context context, String fileName) {
        return extractAssetFrom(context, fileName, null);
    }

    public static String extractAssetFrom(Context context, String fileName, AssetManager assetManager) {
        String baseName = fileName;
        try {
            // Drops everything up to the last slash, so "bin/arm/tool" becomes "tool".
            while (baseName.indexOf("/") > -1) {
                baseName = baseName.substring(baseName.indexOf("/") + 1);
            }
            String outName = getFilesDirPath(context) + File.separator + baseName;
            File outFile = new File(outName);
            if (outFile.exists()) {
                outFile.delete();
            }
            outFile = new File(outName);
            // An existing file is only found here when delete() failed, and its path is then
            // returned without copying.
            if (outFile.exists()) {
                return outName;
            }
            InputStream in;
            if (assetManager == null) {
                in = context.getAssets().open(fileName);
            } else {
                in = assetManager.open(fileName);
            }
            FileOutputStream out = new FileOutputStream(outName);
            try {
                byte[] buf = new byte[4096];
                int count;
                // read() returns -1 at the end of the stream, and a zero-length read simply loops
                // again.
                while ((count = in.read(buf, 0, buf.length)) > -1) {
                    out.write(buf, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            return outName;
        } catch (Exception e) {
        }
        return "";
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
