/*
 * Packs a file or folder tree into a zip archive, and unpacks an archive into a target folder. The
 * public zipFile overloads open a buffered ZipOutputStream on the destination. They hand the root
 * File to a private recursive method that walks folders and writes one entry per regular file. The
 * public unzip methods read the archive once through a CRC32-checked ZipInputStream, turn
 * directory entries into folders and copy each file entry out through a second private method.
 * Each entry name passes through resolveEntryFile before anything is created or written.
 */
package com.renvivex.commons.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip压缩工具类。
 */
public final class ZipUtils {
    /**
     * Zip压缩后缀名。
     */
    public static final String SUFFIX_ZIP = ".zip";
    private static final String TAG = ZipUtils.class.getSimpleName();
    /**
     * BUFFER缓存大小。
     */
    protected static final int BUFF_SIZE = 10240;

    private ZipUtils() {
    }

    /**
     * 递归压缩文件夹。
     *
     * @param sourcePath   待压缩文件夹路径
     * @param zipFilePath  输出文件名
     * @param contentsOnly 是否只压缩目录内容
     * @throws IOException
     */
    public static void zipFile(String sourcePath, String zipFilePath, boolean contentsOnly)
            throws IOException {
        // Passes an empty comment, so the archive comment written below is the empty string.
        zipFile(sourcePath, zipFilePath, "", contentsOnly);
    }

    /**
     * 递归压缩文件夹。
     *
     * @param sourcePath  源文件
     * @param zipFilePath 输出文件名
     * @throws IOException
     */
    public static void zipFile(String sourcePath, String zipFilePath) throws IOException {
        zipFile(sourcePath, zipFilePath, false);
    }

    /**
     * 递归压缩文件夹。
     *
     * @param sourcePath   待压缩文件夹名。
     * @param zipFilePath  压缩文件名。
     * @param comment      注释内容。
     * @param contentsOnly 是否只压缩目录内容
     * @throws IOException
     */
    public static void zipFile(String sourcePath, String zipFilePath,
                               String comment, boolean contentsOnly) throws IOException {
        // Both streams are declared outside the try so the finally block can close whatever was
        // opened, even when the recursive walk throws.
        FileOutputStream fileOutputStream = null;
        ZipOutputStream zipOutputStream = null;
        try {
            // create outputStream
            fileOutputStream = new FileOutputStream(zipFilePath);
            // create Zip ouputStream
            zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream,
                    BUFF_SIZE));
            // zip
            zipFile(new File(sourcePath), zipOutputStream, "", comment, contentsOnly);
        } finally {
            // Closing the ZipOutputStream writes the archive's central directory and flushes the
            // buffered bytes down to the file; the second close covers the case where only the
            // file stream was opened.
            if (null != zipOutputStream) {
                zipOutputStream.close();
            }
            if (null != fileOutputStream) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * 递归压缩文件夹。
     *
     * @param sourcePath  待压缩文件夹路径。
     * @param zipFilePath 输出文件名。
     * @param comment     注释内容
     * @throws IOException
     */
    public static void zipFile(String sourcePath, String zipFilePath, String comment)
            throws IOException {
        zipFile(sourcePath, zipFilePath, comment, false);
    }

    /**
     * 压缩文件。
     *
     * @param sourceFile   待压缩文件或文件夹
     * @param zipOutStream zip输出流
     * @param parentPath   当前压缩文件路径
     * @param comment      注释内容
     * @throws IOException
     */
    private static void zipFile(File sourceFile, ZipOutputStream zipOutStream,
                                String parentPath, String comment, boolean contentsOnly) throws IOException {
        // entire path of current sourceFile
        String currentFileName = parentPath + (parentPath.trim().length() == 0 ? "" : File.separator);

        // contentsOnly drops only the root's own name, because recursive calls go through the
        // four-argument overload, which passes false. Example: folder data holding a.txt gives
        // entry data/a.txt (joined with File.separator) normally, and a.txt with contentsOnly
        // true.
        if (!contentsOnly) {
            currentFileName = currentFileName + sourceFile.getName();
        }
        // Folders get no entry of their own, only the files beneath them, so an empty folder
        // leaves nothing in the archive.
        if (sourceFile.isDirectory()) {
            File[] files = sourceFile.listFiles();
            for (File file : files) {
                zipFile(file, zipOutStream, currentFileName, comment);
            }

        } else {
            FileInputStream fileInputStream = null;
            try {
                byte[] buffer = new byte[BUFF_SIZE];
                fileInputStream = new FileInputStream(sourceFile);
                BufferedInputStream bufferedInputStream
                        = new BufferedInputStream(fileInputStream, BUFF_SIZE);
                zipOutStream.putNextEntry(new ZipEntry(currentFileName));
                // setComment sets the comment for the whole archive, not for this entry; it is set
                // again for each file and written when the stream is closed.
                zipOutStream.setComment(comment);
                int temp = 0;
                // Copies in BUFF_SIZE chunks and writes only the temp bytes actually read, which
                // may be fewer than the buffer holds.
                while ((temp = bufferedInputStream.read(buffer)) != -1) {
                    zipOutStream.write(buffer, 0, temp);
                }
                // Closing the buffered stream also closes fileInputStream; the finally block
                // repeats the close so the file is released when putNextEntry or a write throws.
                bufferedInputStream.close();
                zipOutStream.flush();
                // closeEntry ends this entry before the next putNextEntry; the ZipOutputStream
                // stays open for the caller to close.
                zipOutStream.closeEntry();
            } finally {
                if (null != fileInputStream) {
                    fileInputStream.close();
                }
            }
        }
    }

    /**
     * 压缩文件。
     *
     * @param sourceFile   待压缩文件或文件夹
     * @param zipOutStream zip输出流
     * @param parentPath   当前压缩文件路径
     * @param comment      注释内容
     * @throws IOException
     */
    private static void zipFile(File sourceFile, ZipOutputStream zipOutStream,
                                String parentPath, String comment) throws IOException {
        zipFile(sourceFile, zipOutStream, parentPath, comment, false);
    }

    /**
     * 解压文件。
     *
     * @param sourcePath 源地址
     * @param targetPath 目标地址
     */
    public static void unzipFile(String sourcePath, String targetPath) throws IOException {
        // Without upLevel, parent folders of file entries exist only if the archive lists them as
        // directory entries ahead of the files.
        unzipFile(sourcePath, targetPath, false);
    }

    /**
     * 解压有层次的ZIP文件，创建相应的层次目录。
     *
     * @param sourcePath 源地址，可能包含目录名(例如"temp/")
     * @param targetPath 目标地址，可能包含目录名(例如"temp/")。
     * @throws IOException
     */
    public static void unzipEnbFile(String sourcePath, String targetPath) throws IOException {
        // upLevel makes each file entry create its parent folders from its own name, so archives
        // without directory entries also unpack.
        unzipFile(sourcePath, targetPath, true);
    }

    /**
     * 解压有层次的ZIP文件。
     *
     * @param sourcePath 源地址，如含有目录名，建议最后加上符号分隔符(例如: "./temp/")。
     * @param targetPath 目标地址，如含有目录名，建议最后加上符号分隔符(例如: "./temp/")。
     * @param upLevel    是否创建父级目录。
     * @throws IOException
     */
    private static void unzipFile(String sourcePath, String targetPath, boolean upLevel)
            throws IOException {
        Log.d(TAG, "Start reading archive file...");
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(sourcePath);
            // The CRC32 is accumulated over the raw archive bytes as they are read, not over the
            // unpacked contents, and is only logged.
            CheckedInputStream checkedInputStream = new CheckedInputStream(fileInputStream,
                    new CRC32());
            ZipInputStream zipInputStream = new ZipInputStream(checkedInputStream);
            // One buffered stream is shared by every entry; reads through it return -1 at each
            // entry boundary, and getNextEntry then moves to the next entry.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(zipInputStream);
            ZipEntry currentZipEntry = null;
            String currentZipEntryName = null;
            while ((currentZipEntry = zipInputStream.getNextEntry()) != null) {
                currentZipEntryName = currentZipEntry.getName();
                Log.d(TAG, "get entry name: " + currentZipEntry.getName());
                if (!currentZipEntry.isDirectory()) {
                    unzipFile(currentZipEntryName, targetPath, bufferedInputStream, upLevel);
                } else {
                    // 创建解压目录
                    Log.d(TAG, "Creating decompress dir - " + currentZipEntryName);
                    // Directory entries are checked too, so a name resolving outside targetPath
                    // throws IOException before any folder is made.
                    File currentEntryFile = resolveEntryFile(targetPath, currentZipEntryName);
                    if (!currentEntryFile.exists()) {
                        currentEntryFile.mkdirs();
                    }
                }
            }
            // Closing the shared buffered stream closes the zip, checked and file streams beneath
            // it.
            bufferedInputStream.close();
            Log.d(TAG, "Checksum: " + checkedInputStream.getChecksum().getValue());
        } finally {
            if (null != fileInputStream) {
                fileInputStream.close();
            }
        }
    }

    /**
     * 解压zip文件。
     *
     * @param currentEntryName  当前解压文件名称
     * @param targetPath        目标地址
     * @param bufferedInputStream 解压文件流
     * @throws IOException
     */
    private static void unzipFile(String currentEntryName, String targetPath,
                                  BufferedInputStream bufferedInputStream, boolean upLevel) throws IOException {
        Log.d(TAG, "Creating decompress file - " + currentEntryName);
        // Resolved before any parent folder is created or the file is opened, so a rejected name
        // leaves nothing on disk.
        File currentEntryFile = resolveEntryFile(targetPath, currentEntryName);
        if (upLevel) {
            ensureParentFolderExistence(currentEntryName, targetPath);
        }
        FileOutputStream fileOutputStream = null;
        try {
            // Creates or truncates the file, and throws FileNotFoundException if its parent folder
            // does not exist.
            fileOutputStream = new FileOutputStream(currentEntryFile);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            byte[] buffer = new byte[BUFF_SIZE];
            int temp = bufferedInputStream.read(buffer);
            while (temp != -1) {
                bufferedOutputStream.write(buffer, 0, temp);
                temp = bufferedInputStream.read(buffer);
            }
            // Flushes the last buffered bytes and closes fileOutputStream; the archive stream is
            // left open for the next entry.
            bufferedOutputStream.close();
        } finally {
            if (null != fileOutputStream) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * 获取解压实体对应的文件，并确保其位于目标目录之内。
     *
     * @param targetPath 目标地址
     * @param entryName  实体名字
     * @return 实体对应的文件
     * @throws IOException
     */
    private static File resolveEntryFile(String targetPath, String entryName) throws IOException {
        // Both paths are made canonical, removing . and .. segments. Example: target /out with
        // entry ../x resolves to /x, which lacks the /out/ prefix and is rejected.
        String basePath = new File(targetPath + File.separator).getCanonicalPath();
        File entryFile = new File(targetPath + File.separator + entryName);
        String entryPath = entryFile.getCanonicalPath();
        // A trailing separator on the prefix stops a sibling such as /outside from matching base
        // /out; the equals test accepts an entry that resolves to the target itself.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
        return entryFile;
    }

    /**
     * 确保父文件夹的存在。
     *
     * @param currentEntryName 当前实体名字
     * @param targetPath       当前文件目录
     */
    private static void ensureParentFolderExistence(String currentEntryName, String targetPath) {
        // A separator at index 0 is ignored, so /a.txt or a name with no separator creates no
        // folder.
        if (currentEntryName.lastIndexOf('/') > 0 || currentEntryName.lastIndexOf('\\') > 0) {
            // 名称中没有'/'时以'\'作为分隔位置
            int separatorIndex = currentEntryName.lastIndexOf('/') > 0
                    ? currentEntryName.lastIndexOf('/') : currentEntryName.lastIndexOf('\\');
            // Example: entry a/b/c.txt under target out gives separatorIndex 3 and folder out +
            // separator + a/b; the separator is added only when targetPath lacks a trailing one.
            String parentDirString = targetPath.endsWith(File.separator) ? targetPath
                    + currentEntryName.substring(0, separatorIndex)
                    : targetPath + File.separator
                    + currentEntryName.substring(0, separatorIndex);
            FileUtils.ensureFolderExistence(parentDirString);
        }
    }
}
