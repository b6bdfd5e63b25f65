/*
 * Keeps pending upload data as Java-serialized files in the upload cache directory, one file per
 * key, named key_count_timestamp.uplog. save either writes a new file with count 1, or, when a
 * file for the key already exists, renames it to raise the count and refresh the timestamp,
 * leaving its stored object as it was. getByKey, getByPath and getAll deserialize files back, and
 * delete removes a key's file. checkFilesLimit prunes old files once the directory holds more than
 * 200. Every lookup rescans the directory listing, and getInstance hands out the single shared
 * instance.
 */
package com.zallarix.uploaddata.localCache;

import android.text.TextUtils;

import com.zallarix.uploaddata.Utils.DyLog;
import com.zallarix.uploaddata.Utils.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 使用file保存log需要上传的缓存数据
 * 使用单例
 */
public class FileLogCache implements ILogOpt {
    private final String TAG = "FileLogCache";
    /**
     * checkFilesLimit acts only when the directory has more than this many regular files.
     */
    private final int FILE_COUNT_LIMIT = 200;
    //3天
    private static final long FILE_TIME_LIMIT = 1000 * 60 * 60 * 24 * 3;
    private static final String LOG_FILE_SUFFIX = ".uplog";
    /**
     * Separates key, count and timestamp in file names. The timestamp contains one too, so a name
     * splits into at least four parts, and a key that contains an underscore is never matched by
     * find.
     */
    public static final String LOG_FILE_SPLIT = "_";

    private static FileLogCache sInstance = new FileLogCache();

    public static FileLogCache getInstance() {
        return sInstance;
    }

    private FileLogCache() {
    }

    /**
     * Formats the timestamp part of each file name, as in key_1_<yyyy-MM-dd_HH-mm-ss.SSS>.uplog.
     * It is shared by every save and addRecord call.
     */
    private static final SimpleDateFormat FILE_NAME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS", Locale.US);

    @Override
    public void save(String prefixKey, Object data) {
        // A key that already has a file is not rewritten: only the count and timestamp in its name
        // change, and the data passed to this call is dropped.
        String existPath = find(prefixKey);
        if (TextUtils.isEmpty(existPath)) {
            File logDir = FileUtil.getUploadCacheDirectory();
            // New files always start at count 1, so key crash gives crash_1_ followed by the
            // formatted time and .uplog.
            String path = logDir.getAbsolutePath() + "/" + prefixKey + LOG_FILE_SPLIT + 1 + LOG_FILE_SPLIT + FILE_NAME_FORMATTER.format(new Date()) + LOG_FILE_SUFFIX;

            DyLog.d(TAG, "file write to = " + path);
            File file = new File(path);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (file.exists()) {

                file.delete();
            }
            // Write errors are only printed and save returns normally. The empty or partial file is
            // removed, so a later save for the key writes the data afresh.
            try {
                file.createNewFile();
                try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                     ObjectOutputStream out = new ObjectOutputStream(fileOutputStream)) {
                    out.writeObject(data);
                }
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }

        } else {
            addRecord(existPath);
        }


    }

    @Override
    public Object getByKey(String prefixKey) {
        // Reads only the first file whose text before the first underscore equals the key. It
        // returns null for an empty key, for no matching file, or for any read or class error.
        final String path = find(prefixKey);
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        final File file = new File(path);
        DyLog.d(TAG, "file read form = " + path);
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                return ois.readObject();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads any path directly, with no key lookup or suffix check, so it also accepts paths from
     * getAllFile. Failures are logged and give null.
     */
    public Object getByPath(String path) {
        File file = new File(path);
        DyLog.d(TAG, "file read form = " + path);
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                return ois.readObject();
            } catch (IOException e) {
                DyLog.d(TAG, "file read error = " + path);
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                DyLog.d(TAG, "file read error = " + path);
                e.printStackTrace();
            }
        } else {
            DyLog.d(TAG, "file no exit = " + path);
        }
        return null;
    }

    /**
     * Counts every directory entry from getAllFile, including subdirectories and files without the
     * .uplog suffix.
     */
    public boolean hasLogFile() {
        List<String> res = getAllFile();
        return res != null && res.size() > 0;
    }

    /**
     * 获取所有日志文件路径
     */
    public List<String> getAllFile() {
        // Returns null rather than an empty list when the directory is missing or cannot be
        // listed.
        File logDir = FileUtil.getUploadCacheDirectory();
        if (!logDir.exists()) {
            return null;
        }
        File[] files = logDir.listFiles();
        if (files == null)
            return null;
        List<String> data = new LinkedList<>();
        for (File file : files) {
            data.add(file.getPath());
        }

        return data;
    }

    /**
     * 获取所有日志文件，反序列化成对象，返回对象集合
     */
    public List<Object> getAll() {
        // Skips directories and names without .uplog and leaves out files that fail to
        // deserialize. A missing or unlistable directory yields null rather than an empty list.
        File logDir = FileUtil.getUploadCacheDirectory();
        if (!logDir.exists()) {
            return null;
        }
        File[] files = logDir.listFiles();
        if (files == null)
            return null;
        LinkedList<Object> data = new LinkedList<>();
        for (File file : files) {
            if (!file.isFile() || !file.getPath().endsWith(LOG_FILE_SUFFIX))
                continue;

            Object record = readFromFile(file);
            if (record != null)
                data.add(record);
        }
        return data;
    }

    /**
     * With 201 regular files this prunes, but only files older than three days are removed, so the
     * count can stay above the limit.
     */
    public void checkFilesLimit() {
        File logDir = FileUtil.getUploadCacheDirectory();
        if (!logDir.exists()) {
            return;
        }
        File[] files = logDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.isFile();
            }
        });
        if (files != null && files.length > FILE_COUNT_LIMIT) {
            deletePostFile(files);
        }
    }

    private void deletePostFile(File[] files) {
        DyLog.d(TAG, "deletePostFile");
        List<File> datas = new LinkedList<File>(Arrays.asList(files));
        Iterator<File> it = datas.iterator();
        while (it.hasNext()) {
            File data = it.next();
            long currentTime = System.currentTimeMillis();
            // FILE_TIME_LIMIT is 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms, which fits in an int
            // before it is widened to long.
            if (currentTime - data.lastModified() > FILE_TIME_LIMIT) {
                DyLog.d(TAG, "deletePostFile delete = " + data.getPath());
                data.delete();
                it.remove();
            }
        }
    }

    /**
     * An InvalidClassException, thrown for example when a stored class's serialVersionUID no
     * longer matches, deletes the file so it is not read again. Other read errors keep the file.
     */
    private Object readFromFile(File file) {

        DyLog.d(" read from " + file.getPath());
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            return ois.readObject();
        } catch (InvalidClassException e) {
            e.printStackTrace();
            file.delete();//该文件读取失败
            DyLog.d(" delete from " + file.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void delete(String key) {
        String path = find(key);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            DyLog.d("delete file :" + path);
            file.delete();
        }
    }

    /**
     * Compares the text before the first underscore of each regular file name with the key and
     * returns the first hit in listing order, an order File.listFiles does not define.
     */
    private String find(final String prefixKey) {
        if (TextUtils.isEmpty(prefixKey)) {
            return null;
        }
        File logDir = FileUtil.getUploadCacheDirectory();
        if (!logDir.exists()) {
            return null;
        }
        File[] files = logDir.listFiles();
        if (files == null)
            return null;
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            String fileName = file.getName();
            String[] strs = fileName.split(LOG_FILE_SPLIT);
            if (prefixKey.equals(strs[0])) {
                return file.getPath();
            }
        }
        return null;
    }

    /**
     * 添加记录次数
     */
    private void addRecord(String path) {
        // Parses strs[1] as the count, so crash_3_<time>.uplog becomes crash_4_<now>.uplog. A
        // non-numeric middle part throws NumberFormatException.
        File file = new File(path);
        String oldName = file.getName();
        String[] strs = oldName.split(LOG_FILE_SPLIT);
        int times = Integer.parseInt(strs[1]) + 1;
        String newName = strs[0] + LOG_FILE_SPLIT + times + LOG_FILE_SPLIT + FILE_NAME_FORMATTER.format(new Date()) + LOG_FILE_SUFFIX;
        renameFile(file.getPath().substring(0, file.getPath().length() - oldName.length()), oldName, newName);
    }

    /**
     * Does nothing when the names are equal, when the source file is missing, or when the target
     * name already exists.
     */
    private void renameFile(String path, String oldname, String newname) {
        if (!oldname.equals(newname)) {//新的文件名和以前文件名不同时,才有必要进行重命名
            File oldfile = new File(path + "/" + oldname);
            File newfile = new File(path + "/" + newname);
            if (!oldfile.exists()) {
                return;//重命名文件不存在
            }
            if (newfile.exists())//若在该目录下已经有一个文件和新文件名相同，则不允许重命名
                DyLog.w(newname + "已经存在！");
            else {
                oldfile.renameTo(newfile);
            }
        } else {
            DyLog.w("新文件名和旧文件名相同...");
        }
    }

}
