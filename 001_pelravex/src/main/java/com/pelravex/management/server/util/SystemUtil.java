package com.pelravex.management.server.util;

import java.io.File;

/**
 *  Utility class providing access to system-level utilities.
 * 
 */
public class SystemUtil
{
    public static final String LINE_SEPARATOR = System.getProperty( "line.separator" );

    /**
     *  Creates a path by concatenating the directoryName with the baseName, separated
     *  with a directory separator character if directoryName and baseName don't already
     *  possess a separator at their locus entries.
     *
     * @param directoryName the directory path.
     * @param baseName       the base name of the file.
     * 
     * @return              theString.
     */
    public static String createPath( String directoryName, String baseName )
    {
        String path = directoryName;

        // A separator is added only when neither side already has one. With "/" as the separator,
        // ("dir", "f") and ("dir/", "f") both give "dir/f".
        if ( ! directoryName.endsWith( File.separator ) && ! baseName.startsWith( File.separator ) )
            path += File.separator;

        path += baseName;

        return path;
    }

    /**
     *  Returns the name of a file from its directory-based path.  If the path does not possess
     *  a directory separator, the original path is returned. 
     *
     * @param path  the path name of a file.
     * 
     * @return      theString.
     */
    public static String getBaseName( String path )
    {
        String basename = null;

        // The bare root is returned as is, because stripping its trailing separator would leave an
        // empty string.
        if ( path.equals( File.separator ) )
            return File.separator;

        // One trailing separator is stripped first. With "/" as the separator, "/a/b/" and "/a/b"
        // both give "b", and "b" stays "b".
        String normalizedPath = (path.endsWith( File.separator ) ? path.substring( 0, path.lastIndexOf( File.separator ) ) : path);
        int separatorIndex = normalizedPath.lastIndexOf( File.separator );
        basename = (separatorIndex >= 0 ? normalizedPath.substring( separatorIndex + 1 ) : normalizedPath);

        return basename;
    }

    /**
     *  Returns the directory-based path of a file from its full path.  If the path does not possess
     *  a directory separator, the current directory "." is returned. 
     *
     * @param path  the path name of a file.
     * @return      theString.
     */
    public static String getDirectoryName( String path )
    {
        String name = null;

        if ( path.equals( File.separator ) )
            return File.separator;

        // Normalises the same way as getBaseName: "/a/b/" gives "/a", and a path with no separator
        // gives ".".
        String normalizedPath = (path.endsWith( File.separator ) ? path.substring( 0, path.lastIndexOf( File.separator ) ) : path);
        int separatorIndex = normalizedPath.lastIndexOf( File.separator );

        name = (separatorIndex > 0 ? normalizedPath.substring( 0, separatorIndex ) : (separatorIndex == 0 ? File.separator : "."));

        return name;
    }

    private SystemUtil()
    {
        super();
    }
}
