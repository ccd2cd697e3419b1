package com.evmerel.updater.install.abinstall;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.evmerel.updater.install.InstallTestSupport.abZip;
import static org.junit.Assert.*;

/** Where update_engine finds the payload in the OTA zip. */
@RunWith(RobolectricTestRunner.class)
public class UpdateParserTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call gets its own new file in the rule's folder, which the rule deletes after the test.
     */
    private UpdateParser parse(byte[] zip) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), zip);
        UpdateParser parser = new UpdateParser();
        parser.parse(f, "caller_src=OTA_FOTA");
        assertEquals("file://" + f.getAbsolutePath(), parser.getUrl());
        return parser;
    }

    @Test
    public void storedPayloadIsFoundPastTheExtraFieldOfItsHeader() throws Exception {
        byte[] payload = "payload bytes".getBytes();
        // an alignment field, as the signing tools add
        byte[] zip = abZip(payload, true, new byte[]{(byte) 0x35, (byte) 0xd9, 4, 0, 0, 0, 0, 0});
        UpdateParser parser = parse(zip);
        // Slicing the zip at the reported offset for the reported size must give back exactly the
        // stored bytes, so the offset has to skip the header's extra field.
        assertArrayEquals(payload, Arrays.copyOfRange(zip, (int) parser.getOffset(), (int) (parser.getOffset() + parser.getSize())));
        // The caller argument comes last, after the two pairs that the package carries.
        assertArrayEquals(new String[]{"FILE_HASH=abc", "FILE_SIZE=1000", "caller_src=OTA_FOTA"}, parser.getHeaderKeyValuePairs());
    }

    @Test
    public void compressedPayloadCannotBeStreamed() throws Exception {
        UpdateParser parser = parse(abZip(new byte[64], false, null));
        // A compressed payload reports size 0 and keeps only the caller pair.
        assertEquals(0, parser.getSize());
        assertArrayEquals(new String[]{"caller_src=OTA_FOTA"}, parser.getHeaderKeyValuePairs());
    }
}
