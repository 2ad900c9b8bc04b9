package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The log archive sent with a log report: only the recorder's files, the oldest dropped until the
 * archive fits the size limit, readable only with the password.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] write(File dir, String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(name.hashCode()).nextBytes(data);
        Files.write(new File(dir, name).toPath(), data);
        return data;
    }

    @Test
    public void logArchiveKeepsTheNewestLogsUnderTheLimitAndNeedsThePassword() throws Exception {
        File dir = tmp.newFolder("logcat");
        write(dir, "logcat_01.txt", 4000);
        write(dir, "logcat_02.txt", 4000);
        byte[] newest = write(dir, "logcat_03.txt", 4000);
        write(dir, "crash.txt", 100);
        File zip = new File(tmp.getRoot(), "logcat.zip");

        ZipUtils.zipLogFolder(dir, zip, "secret", "logcat_", 9000);

        assertTrue(zip.length() <= 9000);
        ZipFile archive = new ZipFile(zip);
        assertTrue(archive.isEncrypted());
        List<String> names = new ArrayList<>();
        for (Object h : archive.getFileHeaders()) {
            names.add(((FileHeader) h).getFileName());
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("logcat_02.txt", "logcat_03.txt"), names);

        File out = tmp.newFolder("out");
        archive.setPassword("wrong");
        try {
            archive.extractFile("logcat_03.txt", out.getPath());
            fail("opened with a wrong password");
        } catch (ZipException expected) {
        }
        archive = new ZipFile(zip);
        archive.setPassword("secret");
        archive.extractFile("logcat_03.txt", out.getPath());
        assertArrayEquals(newest, Files.readAllBytes(new File(out, "logcat_03.txt").toPath()));
    }
}
