/* A stand-in for LocaleIDVisitor's owner in the bundled ICU library, which has no name to be had: lists the locale IDs of a resource bundle folder. */
package com.ibm.icu.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocaleIDCollector {

    public List<String> collect(File folder) throws Exception {
        List<String> names = new ArrayList<>();
        URLHandler.get(folder.toURI().toURL()).guide(new LocaleIDVisitor(this, names), false);
        return names;
    }
}
