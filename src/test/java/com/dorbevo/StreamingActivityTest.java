/*
 * Scans every file under src/main/java for references of the form ViewIds.NAME or
 * ResourceIds.NAME. It then checks, by reflection, that each such constant holds the same int as
 * the field of that name in R.id (for ViewIds) or R.drawable (for ResourceIds).
 */
package com.dorbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.resources.ResourceIds;
import app.ui.ids.ViewIds;
import com.ralnezo.webcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class StreamingActivityTest {
    /** Every id the code reads as a number (ViewIds.x, ResourceIds.x) equals R's id of that name. */
    @Test
    public void numericIdsTheCodeReadsMatchR() throws Exception {
        // Group 1 is the holder class and group 2 the field name; the leading word boundary keeps
        // a name such as MyViewIds.x from matching.
        Pattern use = Pattern.compile("\\b(ViewIds|ResourceIds)\\.(\\w+)");
        Set<String> seen = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                for (Matcher m = use.matcher(Files.readString(f)); m.find(); ) seen.add(m.group(1) + " " + m.group(2));
            }
        }
        // Guards against a scan that matched almost nothing, which would let the loop below pass
        // with nothing checked.
        assertTrue(seen.size() > 60);
        for (String u : seen) {
            String name = u.split(" ")[1];
            boolean view = u.startsWith("ViewIds");
            assertEquals(u, (view ? R.id.class : R.drawable.class).getField(name).getInt(null),
                    (view ? ViewIds.class : ResourceIds.class).getField(name).getInt(null));
        }
    }
}
