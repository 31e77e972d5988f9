package com.ibm.icu.impl;

import java.util.List;

import unnamed.hg;

class z implements es {

    final y b;
    final List a;

    z(y owner, List names) {
        this.b = owner;
        this.a = names;
    }

    @Override
    public void a(String path) {
        if (!path.endsWith(".res")) {
            return;
        }

        String localeID = path.substring(0, path.length()-4);
        if (localeID.contains("_") && !localeID.equals("res_index")) {
            a.add(localeID);
        } else if (localeID.length() == 2 || localeID.length() == 3) {
            a.add(localeID);
        } else if (localeID.equalsIgnoreCase("root")) {
            a.add(hg.v.toString());
        }
    }
}
