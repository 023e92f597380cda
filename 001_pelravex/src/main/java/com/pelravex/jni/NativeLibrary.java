package com.pelravex.jni;

import com.pelravex.version.VersionNumber;
import com.pelravex.version.Versionable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <CODE>NativeLibrary</CODE> is an abstract class that encapsulates the native
 * code version information. Subclasses must implement the protected methods to
 * return the library's native version information.
 */
public abstract class NativeLibrary implements Versionable {
    
    private String name = null;
    
    private VersionNumber version = null;
    
    private Date time = null;
    
    private final String loadName;
    
    private static final String compilerDateFormat =
            new String("MMM d yyyy");
    
    private static final String compilerTimeFormat =
            new String("K:mm:ss");
    
    private static final SimpleDateFormat compilerCombinedFormat =
            new SimpleDateFormat(compilerDateFormat + " " + compilerTimeFormat);
    
    private static NativeLibraryCollection allNativeLibraries =
            new NativeLibraryCollection();
    
    /**
     * Constructor.
     */
    public NativeLibrary(String loadName) {
        this.loadName = loadName;
        System.loadLibrary(loadName);
        allNativeLibraries.add(this);
    }
    
    /**
     * Returns the <code>Collection</code> of all instantiated <code>NativeLibrary</code>s.
     * @return  <code>Collection</code> of all instantiated <code>NativeLibrary</code>s.
     */
    public static NativeLibraryCollection getAllNativeLibraries() {
        return allNativeLibraries;
    }
    
    /**
     * Returns the name of this library.
     * @return  a <code>String</code> with the name of this library; or,
     *  the library's load name if the actual name is unavailable due to an exception.
     */
    public String getName() {
        try {
            if (this.name == null) {
                this.name = System.mapLibraryName(this.loadName);
            }
        } catch (Throwable e) {
            System.err.println(e);
            return this.loadName;
        }
        return this.name == null ? this.loadName : this.name;
    }
    
    protected abstract String Native_GetVersion();
    
    protected abstract String Native_GetTime();
    
    protected abstract String Native_GetDate();
    
    /**
     * Returns the version of the library as reported by the binary; or,
     * <code>null</code> if the native library could not provide version information.
     */
    public VersionNumber getVersion() {
        try {
            if (this.version == null) {
                this.version = VersionNumber.createVersionNumber(Native_GetVersion());
            }
        } catch (Throwable e) {
            System.err.println(e);
        }
        return this.version;
    }
    
    /**
     * Returns the timestamp of the compile time of the library as reported by the binary; or,
     * <code>null</code> if the native library could not provide time information.
     */
    public Date getDate() {
        try {
            if (this.time == null) {
                this.time = compilerCombinedFormat.parse(Native_GetDate() + " " + Native_GetTime());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return this.time;
    }
    
    public boolean equals(Object o) {
        if (o instanceof NativeLibrary) {
            NativeLibrary lib = (NativeLibrary) o;
            return this.loadName.equals(lib.loadName);
        }
        return false;
    }
}
