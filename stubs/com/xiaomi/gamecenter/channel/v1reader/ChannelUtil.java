// Stand-in for the game-center channel reader: reads the channel id packed into the app's APK.
// Here the id is the text of the APK entry META-INF/channel; null when there is none.
package com.xiaomi.gamecenter.channel.v1reader;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelUtil {

    public static String readChannelId(Context context) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            ZipEntry entry = apk.getEntry("META-INF/channel");
            if (entry == null) {
                return null;
            }
            try (InputStream in = apk.getInputStream(entry)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8").trim();
            }
        } catch (Exception e) {
            // no APK file to read, or not a zip
            return null;
        }
    }
}
