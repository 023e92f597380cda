/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.pelravex.hbaconfig.scheduling.wizard;

class FrequencyPage$0 {}
