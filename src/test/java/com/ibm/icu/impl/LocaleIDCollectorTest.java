/*
 * Checks that collecting a temporary folder of empty files keeps only locale-like .res names and
 * turns root into the root locale's ID.
 */
package com.ibm.icu.impl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class LocaleIDCollectorTest {

    @Test
    public void listsTheLocaleIDsOfAResourceFolder() throws Exception {
        File folder = Files.createTempDirectory("icu").toFile();
        // Each name tries one branch: en by length, en_US and zh_Hant_TW by underscore, root by
        // name; res_index, abcd and notes.txt must be dropped.
        for (String name : new String[]{"en.res", "en_US.res", "zh_Hant_TW.res", "root.res", "res_index.res", "abcd.res", "notes.txt"}) {
            new File(folder, name).createNewFile();
        }
        List<String> ids = new LocaleIDCollector().collect(folder);
        Collections.sort(ids);
        // The root locale's ID is the empty string, which sorts first.
        assertEquals(Arrays.asList(Locale.ROOT.toString(), "en", "en_US", "zh_Hant_TW"), ids);
    }
}
