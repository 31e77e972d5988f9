/* A stand-in for the visitor interface of the bundled ICU library, which can't be had under this name: it takes one file name. */
package com.ibm.icu.impl;

public interface es {

    void a(String path);
}
