/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.pelravex.hbaconfig.scheduling.wizard.media;

class MediaScanCompletion$0 {}
