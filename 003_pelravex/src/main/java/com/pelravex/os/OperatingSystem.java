/*
 * Picks a platform-specific implementation once, when the class is initialized, from the os.name
 * system property, and sends each public static open call to it. The name must equal "Mac OS X"
 * exactly for MacOSX, or start with "Windows" for Windows; any other name makes createOS throw, so
 * class initialization fails. Windows passes each request to rundll32's FileProtocolHandler
 * through Runtime.exec, while MacOSX calls an openURL method found by reflection.
 */
package com.pelravex.os;

import java.io.IOException;
import java.lang.reflect.Method;

public abstract class OperatingSystem {
    /**
     * Built during static initialization, so every static method below relies on createOS having
     * succeeded.
     */
    protected static final OperatingSystem os = OperatingSystem.createOS();
    protected final String osName;

    public static String getName() {
        return os.osName;
    }

    public static void openDocument(String fullPath) throws IOException {
        os.nativeOpenDocument(fullPath);
    }

    public static void openWebPage(String url) throws IOException {
        os.nativeOpenWebPage(url);
    }

    public static void openMailMessage(String mailtoString) throws IOException {
        os.nativeOpenMailMessage(mailtoString);
    }

    protected abstract void nativeOpenDocument(String fullPath) throws IOException;

    protected abstract void nativeOpenWebPage(String url) throws IOException;

    protected abstract void nativeOpenMailMessage(String mailtoString) throws IOException;

    protected OperatingSystem(String osName) {
        this.osName = osName;
    }

    private static OperatingSystem createOS() {
        String osName = System.getProperty("os.name");
        // Exact match: any other Mac-style name falls through to the unsupported branch.
        if (osName.equals("Mac OS X")) {
            return new MacOSX(osName);
        } else if (osName.startsWith("Windows")) {
            return new Windows(osName);
        } else {
            throw new UnsupportedOperationException("The operating system "
                    + osName + " is not supported.");
        }
    }

    protected static class Windows extends OperatingSystem {
        public Windows(String osName) {
            super(osName);
        }

        protected void nativeOpenDocument(String fullPath) throws IOException {
            nativeOpenFileHandler(fullPath);
        }

        protected void nativeOpenWebPage(String url) throws IOException {
            String patchedUrl = null;
            // The trailing "m" is replaced by its percent-encoded form, so "docs/a.htm" becomes
            // "docs/a.ht%6D" and "docs/a.html" becomes "docs/a.ht%6Dl"; ".htm" is tested first,
            // but a ".html" name never ends with ".htm".
            if (url.endsWith(".htm")) {
                String base = url.substring(0, url.lastIndexOf(".htm"));
                patchedUrl = base + ".ht%6D";
            } else if (url.endsWith(".html")) {
                String base = url.substring(0, url.lastIndexOf(".html"));
                patchedUrl = base + ".ht%6Dl";
            } else {
                patchedUrl = url;
            }
            nativeOpenFileHandler(patchedUrl);
        }

        protected void nativeOpenMailMessage(String mailtoString) throws IOException {
            nativeOpenFileHandler(mailtoString);
        }

        private void nativeOpenFileHandler(String file) throws IOException {
            // Fire and forget: the returned Process is not waited on, so only a failure to launch
            // surfaces as IOException.
            Runtime.getRuntime().exec(
                    "rundll32 url.dll,FileProtocolHandler " + file);
        }
    }

    protected static class MacOSX extends OperatingSystem {
        public MacOSX(String osName) {
            super(osName);
        }

        protected void nativeOpenDocument(String fullPath) throws IOException {
            nativeOpenURLHandler(fullPath);
        }

        protected void nativeOpenWebPage(String url) throws IOException {
            if (!url.startsWith("http")) {
                nativeOpenURLHandler("http://" + url);
            } else {
                nativeOpenURLHandler(url);
            }
        }

        protected void nativeOpenMailMessage(String mailtoString) throws IOException {
            nativeOpenURLHandler(mailtoString);
        }

        private void nativeOpenURLHandler(String url) throws IOException {
            // MRJFileUtils is looked up reflectively so this compiles without the Apple classes.
            try {
                Class mrjFileUtilsClass = Class.forName("com.apple.mrj.MRJFileUtils");
                Method openURLMethod = mrjFileUtilsClass.getMethod("openURL", new Class[]{String.class});
                // Null receiver because openURL is invoked as a static method.
                openURLMethod.invoke(null, new Object[]{url});
            } catch (Exception ex) {
                ex.printStackTrace();
                // The cause is only printed, not chained, so callers see just this fixed message.
                throw new IOException("Reflection to openURL() failed.");
            }
        }
    }

}
