/*
 * Serializes one LicenseManager.License, built from the five given strings, into a file with Java
 * object serialization, for tests that need a registration file on disk.
 */
package com.pelravex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes registration files for tests.
 */
public final class RegistrationFiles
{
    private RegistrationFiles()
    {
    }

    public static void write(File file, String product, String customer, String company,
                             String serial, String authorization) throws IOException
    {
        // Closing the stream at the end of the block flushes the serialized object to the file.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
        {
            out.writeObject(new LicenseManager.License(product, customer, company, serial, authorization));
        }
    }
}
