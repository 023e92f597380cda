package com.pelravex.jni;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Vector;

/**
 * <CODE>NativeLibraryCollection</CODE> contains <CODE>NativeLibrary</CODE>
 * objects and allows for addition and iteration over the objects. The collection
 * Objects prevents duplicate <CODE>NativeLibrary</CODE>s.
 */
public class NativeLibraryCollection extends AbstractCollection {
    
	Vector libraries;
    
    /**
     * Constructor.
     */
    public NativeLibraryCollection() {
        this.libraries = new Vector();
    }
    
    /**
     * Add a <CODE>NativeLibrary</CODE> to the collection.
     * @param   object  the <CODE>NativeLibrary</CODE> (as type <CODE>Object</CODE>)
     *  to add.
     * @return  <CODE>true</CODE> if the <CODE>NativeLibrary</CODE> is added;
     *  otherwise, <CODE>false</CODE>.
     * @exception   NullPointerException    if <CODE>object</CODE> is null.
     */
    public boolean add(Object object) {
        final NativeLibrary library = (NativeLibrary)object;
        if (library == null) {
            throw new NullPointerException("Can't add null objects to collection.");
        } else if (!this.libraries.contains(library)) {
            return this.libraries.add(library);
        }
        return false;
    }
    
    /**
     * Return the elements of the collection in an array of <CODE>Object</CODE>s
     * where each element of the array is a unique <CODE>NativeLibrary</CODE>.
     * @return  an array of a unique <CODE>NativeLibrary</CODE>s.
     */
    public Object[] toArray() {
        NativeLibrary[] array = new NativeLibrary[this.libraries.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = (NativeLibrary) this.libraries.elementAt(i);
        }
        return array;
    }
    
    /**
     * Returns the number of elements in the collection.
     * @return  an <CODE>int</CODE> value representing the number of elements
     *  in the collection.
     */
    public int size() {
        return this.libraries.size();
    }
    
    /**
     * Returns an <CODE>Iterator</CODE> of the elements of this collection.
     * @return an <CODE>Iterator</CODE> to iterate over the elements of this collection.
     */
    public Iterator iterator() {
        return this.libraries.iterator();
    }
}
