/*
 * Stand-in for com.guo.android_extend's ExtByteArrayOutputStream, which no registry serves:
 * a ByteArrayOutputStream whose getByteArray returns what was written.
 */
package com.guo.android_extend.java;

import java.io.ByteArrayOutputStream;

public class ExtByteArrayOutputStream extends ByteArrayOutputStream {

    public byte[] getByteArray() {
        return toByteArray();
    }
}
