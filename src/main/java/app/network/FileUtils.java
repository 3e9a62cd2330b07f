package app.network;

import android.graphics.Point;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileUtils {

    /**
     * 파일을 지정된 크기 단위로 나눈다.
     *
     * @param file 파일
     * @param unitSize 나눌 단위 크기
     * @return unit index를 x좌표로, unit size를 y좌표로 저장하여 반환한다.
     */
    public static ArrayList<Point> splitIntoUnits(File file, long unitSize) {
        // Zero would divide by zero and a negative size has no meaning, so both are rejected.
        if (unitSize <= 0) {
            throw new IllegalArgumentException("Invalid Unit Size(" + unitSize + ").");
        }

        ArrayList<Point> units = new ArrayList<Point>();
        long totalSize = file.length();
        long residualSize = totalSize % unitSize;

        // Point holds ints, so unit size and count are cast and must fit in an int. E.g. 10 bytes
        // in units of 4 give (0,4), (1,4), (2,2); an empty file gives no units.
        int uploadUnits = (int) (totalSize / unitSize); // 전체 크기의 유닛 수
        for (int i = 0; i < uploadUnits; i++) {
            units.add(new Point(i, (int) unitSize));
        }

        if (residualSize != 0L) { // 남은 양이 0이 아니면
            units.add(new Point(uploadUnits, (int) residualSize)); // 마지막 유닛으로 남은 양을 추가
        }
        return units;
    }

    /**
     * 지정된 디렉토리 하위에 존재하는 파일들을 모두 삭제한다.
     *
     * @param dir 지정된 디렉토리
     * @return 삭제 된 파일 수
     */
    public static int deleteFilesIn(File dir) {
        // A missing directory lists null, which deleteFiles counts as 0.
        File[] files = dir.listFiles();
        return deleteFiles(files);
    }

    /**
     * Deletes all subdirectories recursively in desired path
     * @param fileOrDirectory Desired directory to delete
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        // Child delete results are ignored. The return value only says whether the top entry was
        // removed, which fails if anything is left inside.
        if(!fileOrDirectory.exists()){
            return false;
        }

        // A plain file lists null and has no children to delete.
        File[] children = fileOrDirectory.listFiles();
        for (File child : children != null ? children : new File[0]) {
            if(child.isDirectory()){
                deleteRecursively(child);
            }else {
                child.delete();
            }
        }

        return fileOrDirectory.delete();
    }

    /**
     * 파일이 존재하는 경우 삭제한다.
     *
     * @param file 파일
     */
    public static void deleteIfExists(File file) {
        // Accepts null; the delete result is not reported.
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * 일반 파일만 삭제 한다.
     * 하위 디렉토리 하부의 파일은 삭제하지 않는다.
     *
     * @param files 삭제 대상 파일 배열
     * @return 삭제 된 파일 수
     */
    public static int deleteFiles(File[] files) {
        int deletedCount = 0;
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isFile()) {
                    if (file.delete()) {
                        deletedCount++;
                    }
                }
            }
        }

        return deletedCount;
    }

    /**
     * 파일의 지정된 위치에서, 지정된 크기 만큼 읽어 반환한다.
     *
     * @param file           파일
     * @param startPosition  읽기 시작할 위치
     * @param endPosition    읽기를 멈출 위치
     * @param publishingSize 한번에 읽을 크기를 지정한다. 0 이하일 경우 startPosition 과 endPosition 사이만큼 읽는다.
     * @return startPosition 부터 endPosition 까지 읽은 파일의 내용
     */
    public static byte[] readRange(File file, long startPosition, long endPosition, int publishingSize) {
        // An end before the start is clamped, so at least one byte is requested.
        if (endPosition < startPosition) {
            endPosition = startPosition;
        }

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            // The range is inclusive, so start 0 and end 9 make a 10-byte buffer. A publishingSize
            // of 0 or less reads it in one call.
            int remainSize = (int) (endPosition - startPosition + 1);
            byte[] buff = new byte[remainSize];
            int destPos = 0;
            Arrays.fill(buff, (byte) 0);

            int buffSize;
            if (publishingSize > 0) {
                buffSize = Math.min(remainSize, publishingSize);
            } else {
                buffSize = remainSize;
            }

            raf.seek(startPosition);
            while (raf.read(buff, destPos, buffSize) != -1) {
                remainSize -= buffSize;
                if (remainSize <= 0) {
                    // 다 읽음.
                    break;
                }

                // publishingSize 크기 만큼 읽기
                destPos += buffSize;
                buffSize = Math.min(remainSize, buffSize);
            }

            return buff;
        } catch (IOException e) {
            throw sneakyThrow(e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 파일이 존재하면 true, 아닐 경우 false 반환한다.
     *
     * @param file 파일
     * @return boolean 파일이 존재 여부
     */
    public static boolean isExistingFile(File file) {
        // exists() is also true for directories.
        return file != null && file.exists();
    }

    /**
     * 디렉토리에서 이름이 정규식과 일치하는 파일들을 반환한다.
     * 디렉토리가 아닐 경우 null 을 반환한다.
     */
    public static File[] listMatchingFiles(File directory, final String regex) {
        if (directory.exists() && directory.isDirectory()) {
            final Pattern pattern = Pattern.compile(regex);

            // matches() requires the whole name to fit, e.g. "meta.*" matches "meta1" but not
            // "xmeta".
            return directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    Matcher matcher = pattern.matcher(file.getName());
                    return matcher.matches();
                }
            });
        } else {
            return null;
        }

    }

    /**
     * Replaces any existing content, since the stream is opened without append. Close errors are
     * ignored; other IOExceptions are rethrown unchecked.
     */
    public static void writeBytes(File file, byte[] bytes) {
        FileOutputStream fos = null;

        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            try {
                fos = new FileOutputStream(file);
                fos.write(bytes);
                fos.flush();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // checked 예외를 선언 없이 그대로 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
