package com.pelravex.jni;

/**
 * <CODE>NativeLibrarySupport</CODE> is a marker interface for native library support.
 */
public interface NativeLibrarySupport {
}
