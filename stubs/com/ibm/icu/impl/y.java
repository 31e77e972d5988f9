/* A stand-in for z's owner in the bundled ICU library, which can't be had under this name: lists the locale IDs of a resource bundle folder. */
package com.ibm.icu.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class y {

    public List<String> a(File folder) {
        List<String> names = new ArrayList<>();
        es visitor = new z(this, names);
        for (String path : folder.list()) {
            visitor.a(path);
        }
        return names;
    }
}
