/*
 * Keeps a process-wide bitmap cache in two tiers: an LruCache in memory and files in cacheDir
 * named by URL-safe Base64 keys. A journal file in that directory holds "key & millis" lines.
 * openJournal loads into timestamps the entries whose files still exist and rewrites the journal
 * from them. When the directory passes 1 MiB, trimCache deletes unjournaled files and then the
 * oldest half of the rest. cacheDir and timestamps must be assigned before the journal methods
 * run, and each method first asks PatchProxy and returns its result when the call is marked
 * supported.
 */
package com.xiaomi.adc.imgLoader;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class ImageCache {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * volatile lets the instance assigned inside the synchronized block be seen by threads doing
     * the unlocked first check in getInstance.
     */
    static volatile ImageCache instance = null;
    /**
     * When false, isInMemory reports every key absent and ImageLoadTask neither reads nor writes
     * the memory tier.
     */
    boolean memoryCacheEnabled = true;
    LruCache<String, Bitmap> memoryCache;
    /**
     * Maps each cache file name to its last journal time in epoch milliseconds, as a decimal
     * string; isOnDisk and trimCache judge files by these keys.
     */
    Map<String, String> timestamps;
    File cacheDir = null;
    private File journalFile = null;
    private CacheListener cacheListener = null;

    public static ImageCache getInstance() {
        Object[] objects = new Object[0];
        ChangeQuickRedirect redirect = changeQuickRedirect;
        PatchProxyResult result = PatchProxy.proxy(objects, null, redirect, true, 508, new Class[0], ImageCache.class);
        if (result.isSupported) {
            return ((ImageCache) result.result);
        }
        // The second check inside the lock stops two threads that both saw null from each creating
        // an instance.
        if (instance == null) {
            synchronized (ImageCache.class) {
                if (instance == null) {
                    instance = new ImageCache();
                }
            }
        }

        return instance;
    }

    private ImageCache() {

    }


    /**
     * 获得本地缓存文件的信息，并把文件信息存放在timestamps中，便于根据本地缓存文件的时间戳来清理本地缓存
     */
    final void openJournal() {
        Object[] objects = new Object[0];
        ChangeQuickRedirect redirect = changeQuickRedirect;

        {
            if (PatchProxy.proxy(objects, this, redirect, false, 517, new Class[0], Void.TYPE).isSupported) {
                return;
            }
        }
        journalFile = new File(cacheDir, "journal");
        // A missing journal is created empty and the method returns at once, so that call neither
        // loads entries nor checks the directory size.
        if (!journalFile.exists()) {
            try {
                journalFile.createNewFile();
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        List<String> currentItems = new ArrayList<String>();

        // Names present on disk now; journal lines for files that have since vanished are skipped
        // by the contains check below.
        String[] currentList = cacheDir.list();
        for (String item : currentList) {
            currentItems.add(item);
        }

        if (journalFile.exists()) {
            BufferedReader reader = null;
            FileOutputStream out = null;
            try {
                reader = new BufferedReader(new FileReader(journalFile));

                String line = "";
                while ((line = reader.readLine()) != null) {
                    // Each line is key & millis; a later line for the same key overwrites the
                    // earlier one, so the latest recorded time wins.
                    String[] infos = line.split(" & ");
                    if (currentItems.contains(infos[0])) {
                        timestamps.put(infos[0], infos[1]);
                    }
                }

                currentItems.clear();

                // Opening without append truncates the journal, so it is rewritten with one line
                // per timestamps entry, dropping duplicate and stale lines.
                out = new FileOutputStream(journalFile);

                StringBuffer sb = new StringBuffer();
                Set<Entry<String, String>> entrySet = timestamps.entrySet();
                for (Entry<String, String> entry : entrySet) {
                    sb.append(entry.getKey() + " & " + entry.getValue() + "\n");
                }

                out.write(sb.toString().getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        long totalSize = 0;

        File[] files = cacheDir.listFiles();
        for (File file : files) {
            totalSize += file.length();
        }

        Log.d("GameImgLoader", "DiskCache size :" + totalSize);

        // The limit is 1,048,576 bytes, journal included: 1,200,000 bytes of files triggers
        // trimCache, exactly 1,048,576 does not.
        if (totalSize > 1 * 1024 * 1024) {
            trimCache();
        }
    }


    /**
     * 内存缓存中是否已经存在该图片
     *
     * @param key
     * @return
     */
    final boolean isInMemory(String key) {
        Object[] objects = new Object[]{key};
        ChangeQuickRedirect redirect = changeQuickRedirect;

        PatchProxyResult result = PatchProxy.proxy(objects, this, redirect, false, 518, new Class[]{String.class},
                Boolean.TYPE);
        if (result.isSupported) {
            return (((Boolean) result.result).booleanValue());
        } else {
            return memoryCacheEnabled && memoryCache != null && memoryCache.get(key) != null;
        }
    }


    /**
     * 本地缓存文件是否已经存在，若存在则说明已经加载过
     *
     * @param key
     * @return
     */
    final boolean isOnDisk(String key) {
        Object[] objects = new Object[]{key};
        ChangeQuickRedirect redirect = changeQuickRedirect;

        PatchProxyResult result = PatchProxy.proxy(objects, this, redirect, false, 520, new Class[]{String.class},
                Boolean.TYPE);
        if (result.isSupported) {
            return ((Boolean) result.result);
        } else {
            // Presence comes from the journal map alone; the file itself is not checked, and
            // before timestamps exists every key reads as absent.
            if (timestamps == null) {
                return false;
            } else {
                return timestamps.containsKey(key);
            }
        }
    }


    /**
     * 对url做base64编码，避免路径中包含特殊字符
     *
     * @param id
     * @return
     */
    final String encodeKey(String id) {
        Object[] objects = new Object[]{id};
        ChangeQuickRedirect redirect = changeQuickRedirect;

        PatchProxyResult result = PatchProxy.proxy(objects, this, redirect, false, 525, new Class[]{String.class},
                String.class);
        if (result.isSupported) {
            return ((String) result.result);
        } else {
            // Base64 of the id's default-charset bytes with - and _ in place of + and /, keeping =
            // padding, with the encoder's newlines stripped; a 32-character hex id gives 44
            // characters ending in one =.
            return new String(Base64.encode(id.getBytes(), Base64.URL_SAFE)).replace("\n", "");
        }
    }


    /**
     * 新增一个本地缓存文件，并加入呆journal文件中
     *
     * @param key
     */
    final void appendJournal(String key) {
        Object[] objects = new Object[]{key};
        ChangeQuickRedirect redirect = changeQuickRedirect;

        if (PatchProxy.proxy(objects, this, redirect, false, 526, new Class[]{String.class}, Void.TYPE)
                .isSupported) {
            return;
        } else {
            String currentTime = String.valueOf(System.currentTimeMillis());
            // The entry is set even when no journal exists to write to, so isOnDisk still reports
            // the key.
            timestamps.put(key, currentTime);
            FileOutputStream out = null;

            try {
                if (journalFile == null) {
                    journalFile = new File(cacheDir, "journal");
                }

                if (!journalFile.exists()) {
                    return;
                }

                // Append mode adds one line per call, so repeated calls for a key leave several
                // lines until the next openJournal compacts them.
                out = new FileOutputStream(journalFile, true);

                out.write((key + " & " + currentTime + "\n").getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * 本地缓存超过1M（LRU算法），则删除一半缓存项
     */
    private void trimCache() {
        Object[] objects = new Object[0];
        ChangeQuickRedirect redirect = changeQuickRedirect;

        {
            if (PatchProxy.proxy(objects, this, redirect, false, 527, new Class[0], Void.TYPE).isSupported) {
                return;
            }
        }

        // Keyed by time so iteration runs oldest first; keys sharing a millisecond collapse to the
        // last one put.
        TreeMap<Long, String> timestampMap = new TreeMap<Long, String>();

        String[] currentList = cacheDir.list();

        for (String item : currentList) {
            // Files with no journal entry, other than the journal itself, are deleted before the
            // age-based trim.
            if (!"journal".equals(item) && !timestamps.containsKey(item)) {
                File file = new File(cacheDir, item);
                file.delete();
            }
        }

        Set<Entry<String, String>> entrySet = timestamps.entrySet();
        for (Entry<String, String> entry : entrySet) {
            timestampMap.put(Long.parseLong(entry.getValue()), entry.getKey());
        }

        List<String> trimList = new LinkedList<String>();

        // Half of the distinct timestamps, rounded down: with 5 entries the 2 oldest go; with 1
        // entry none does.
        int trimCount = timestampMap.size() / 2;

        Set<Long> keySet = timestampMap.keySet();
        for (Long key : keySet) {
            if (trimCount > 0) {
                trimList.add(timestampMap.get(key));
                trimCount--;
            } else {
                break;
            }
        }

        timestampMap.clear();

        // File and map entry go together so isOnDisk stops reporting the key; the journal keeps
        // its lines until openJournal drops them because their files are gone.
        for (String item : trimList) {
            File file = new File(cacheDir, item);
            Log.d("GameImgLoader", "Delete cache:" + item);

            file.delete();
            timestamps.remove(item);
        }

        trimList.clear();
    }
}
