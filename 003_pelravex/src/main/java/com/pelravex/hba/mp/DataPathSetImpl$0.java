/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.pelravex.hba.mp;

class DataPathSetImpl$0 {}
