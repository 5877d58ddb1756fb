/*
 * Robolectric test of FileContentProvider, reached through the application's ContentResolver with
 * a content URI whose path is a file's absolute path. It writes four bytes to a temp file and
 * expects to read the same bytes back. It then expects opening the file for writing to fail with
 * FileNotFoundException, and getType to return the type given as the URI's query.
 */
package com.veltebex.android.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileContentProviderTest {

    @Test
    public void servesAFileForReadingOnlyWithTheQueryAsItsType() throws Exception {
        File file = File.createTempFile("song", ".mid");
        Files.write(file.toPath(), new byte[] {'M', 'T', 'h', 'd'});
        // The absolute path begins with a slash, so it follows the authority directly and becomes
        // the URI's path.
        Uri uri = Uri.parse("content://com.veltebex.android.files.FileContentProvider" + file.getAbsolutePath());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // try-with-resources closes the stream before the next assertions.
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(new byte[] {'M', 'T', 'h', 'd'}, in.readAllBytes());
        }
        // Write mode must be refused.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        // The query after the question mark, here audio/midi, is what getType must return.
        assertEquals("audio/midi", resolver.getType(Uri.parse(uri + "?audio/midi")));
    }
}
