package com.pelravex.hbaconfig.raid.wizard.util;

import java.util.Collection;

/**
 * Class containing useful utility methods for collection types.
 */
public final class CollectionUtil
{
    /**
     * Utility methods typically implemented as static elements. The purpose of
     * the private constructor is to ensure that no elements of the type are
     * ever instantiated.
     */
    private CollectionUtil()
    {
    }

    /**
     * Gets the first element of the given targets that exists within the
     * collection. If none of the targets exist within the collection then the
     * method returns <code>null</code>.
     * 
     * @param <T>
     *            the type of elements in the collection.
     * @param collection
     *            the collection to search.
     * @param targets
     *            the list of target objects to find.
     * @return the first target found or <code>null</code>.
     */
    public static <T> T getFirst(final Collection<T> collection,
                                 final Collection<T> targets)
    {
        // The order of targets sets priority: the first match in targets wins, wherever it sits in
        // the collection. An empty targets collection returns null.
        for (final T target : targets)
        {
            if (collection.contains(target))
            {
                return target;
            }
        }

        // A null target that matches a null element also returns null, so a null return cannot
        // tell the two cases apart.
        return null;
    }
}
