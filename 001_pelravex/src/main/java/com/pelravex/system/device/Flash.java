package com.pelravex.system.device;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * The flash memory holding the firmware of a {@link Flashable} device.
 */
public interface Flash {
    /**
     * True while the flash can be read and written.
     */
    public boolean isAccessible();

    /**
     * Reads the current image into the given stream.
     *
     * @param annotations information stored along with the image
     * @param out the destination of the image
     */
    public void read(Object annotations, OutputStream out) throws IOException;

    /**
     * Writes the image found at the given location.
     */
    public void write(URL image) throws IOException;

    /**
     * Returns the version of the current image.
     */
    public String getVersion() throws FlashException;

    /**
     * Returns the version of the image found at the given location.
     */
    public String getVersion(URL image) throws IOException;

    /**
     * Checks that the image found at the given location suits this flash.
     *
     * @return the version of the image
     */
    public String check(URL image) throws IOException;
}
