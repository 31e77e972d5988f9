/*
 * Turns paths met while walking a resource folder into locale IDs, adding each kept name, minus
 * its .res suffix, to the list it was given.
 */
package com.ibm.icu.impl;

import java.util.List;

import com.ibm.icu.util.ULocale;

class LocaleIDVisitor implements URLHandler.URLVisitor {

    final LocaleIDCollector owner;
    final List<String> names;

    LocaleIDVisitor(LocaleIDCollector owner, List<String> names) {
        this.owner = owner;
        this.names = names;
    }

    @Override
    public void visit(String path) {
        if (!path.endsWith(".res")) {
            return;
        }

        String localeID = path.substring(0, path.length()-4);
        // Kept are underscored names other than res_index, names of two or three letters, and root
        // in any case; so en_US and en stay while abcd is dropped.
        if (localeID.contains("_") && !localeID.equals("res_index")) {
            names.add(localeID);
        } else if (localeID.length() == 2 || localeID.length() == 3) {
            names.add(localeID);
        } else if (localeID.equalsIgnoreCase("root")) {
            names.add(ULocale.ROOT.toString());
        }
    }
}
