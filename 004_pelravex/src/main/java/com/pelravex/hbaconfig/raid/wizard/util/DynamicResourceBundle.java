package com.pelravex.hbaconfig.raid.wizard.util;

import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * Class {@code DynamicResourceBundle} is a {@link ResourceBundle} that can be
 * populated using a combination key/value pairs and image names. The value
 * mapped to an image name is the {@code ImageIcon} loaded from the image file
 * identified by the name.
 */
public class DynamicResourceBundle extends ResourceBundle
{
   /**
    * Class {@code ResourceLoader} is the abstract base class of classes that
    * can load resources.
    * <p>
    * MT-UNSAFE Implementations are not protected against access by multiple
    * concurrent threads.
    */
   private static abstract class ResourceLoader
   {
      /** The source of the resource. */
      protected final Object m_source;

      /**
       * The cached copy of the resource (loaded at construction or on first
       * call to {@link #getResource}).
       */
      private Object m_cache;

      /**
       * Creates a new resource loader with the given source. This resource
       * loader does not pre-load the resource.
       * 
       * @param source
       *           The non-{@code null} source of the resource mapped to the
       *           resource loader.
       */
      protected ResourceLoader(Object source)
      {
         // A null pre-loaded resource defers loading to the first getResource call.
         this(source, null);
      }

      /**
       * Creates a new resource loader with the given source and initializes the
       * resource cache with the given pre-loaded resource.
       * 
       * @param source
       *           The non-{@code null} source of the resource mapped to the
       *           resource loader.
       * @param resource
       *           The pre-loaded resource returned on this resource loader's
       *           first call to {@link #getResource}.
       */
      protected ResourceLoader(Object source, Object resource)
      {
         m_cache = resource;
         m_source = source;
      }

      /**
       * Loads the resource associated with this resource loader.
       * <p>
       * Subclasses implement this method by reading and returning the resource
       * value. Note the return value is cached by this class and returned on
       * subsequent access, so implementations of this method only need worry
       * about a single use of the method.
       * <p>
       * This method should not return {@code null} since the resource will
       * be reloaded each call to {@link #getResource}.
       * 
       * @return The resource's value.
       * @throws MissingResourceException
       *            if the mapped resource cannot be found or loaded.
       */
      public abstract Object loadResource() throws MissingResourceException;

      /**
       * Returns the resource value mapped to this resource loader. If the
       * resource is not pre-loaded its value is loaded by calling
       * {@link #loadResource} and caching the returned value.
       * 
       * @return The resource value mapped to this resource loader.
       * @throws MissingResourceException
       *            if the mapped resource cannot be found or loaded.
       */
      public final Object getResource()
      {
         // A null cache means "not loaded yet". If loadResource throws, the cache stays null and
         // the next call tries the load again.
         if (null == m_cache)
            m_cache = loadResource();

         return m_cache;
      }

      /**
       * Returns the source associated with this resource loader.
       * 
       * @return The source associated with this resource loader.
       */
      public final Object getSource()
      {
         return m_source;
      }
   }

   /**
    * Extension of class {@link ResourceLoader} that maps resources to image
    * resources.
    * <p>
    * MT-UNSAFE Implementations are not protected against access by multiple
    * concurrent threads.
    */
   private final static class ImageIconResourceLoader extends ResourceLoader
   {
      private final DynamicResourceBundle m_bundle;

      /**
       * Creates a new resource loader class for image resources with the given
       * name.
       * 
       * @param bundle
       *           The {@code DynamicResourceBundle} that will declare this
       *           resource.
       * @param name
       *           The relative URL of image file.
       */
      public ImageIconResourceLoader(DynamicResourceBundle bundle, String name)
      {
         // The image is not read here. A bad name surfaces as MissingResourceException on the
         // first lookup of the key, not when putImageIcon is called.
         super(name);
         m_bundle = bundle;
      }

      /**
       * @see ResourceLoader#loadResource()
       */
      @Override
      public Object loadResource() throws MissingResourceException
      {
         // The cast always holds because the only constructor stores a String name as the source.
         URL url = m_bundle.getURL((String) m_source);
         // Only getURL raises MissingResourceException; it throws before any icon is built, so a
         // missing file never yields an empty icon.
         return new ImageIcon(url);
      }
   }

   /**
    * Extension of class {@link ResourceLoader} that maps resources to values
    * passed to {@link ResourceLoader#ResourceLoader(Object, Object)} at
    * construction.
    */
   private final static class DirectResourceLoader extends ResourceLoader
   {
      /**
       * Creates a new resource loader object that maps the given resource
       * instance during the construction of this class.
       * 
       * @param resource
       *           The resource object returned by this class's
       *           {@link #getResource} function.
       */
      public DirectResourceLoader(Object resource)
      {
         // Passing the value as both source and pre-loaded resource means loadResource is never
         // reached unless the value is null.
         super(resource, resource);
      }

      /**
       * @see ResourceLoader#loadResource()
       */
      @Override
      public Object loadResource() throws MissingResourceException
      {
         return m_source;
      }
   }

   /** A mapping of resource keys to their value. */
   private final Map<String, ResourceLoader> m_resourceLoaders = new HashMap<String, ResourceLoader>();

   /**
    * Creates a new dynamic resource bundle.
    */
   protected DynamicResourceBundle()
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final Enumeration<String> getKeys()
   {
      // The enumeration walks the live key set, so calling put or putImageIcon while it is being
      // walked breaks the iteration.
      return Collections.enumeration(m_resourceLoaders.keySet());
   }

   /**
    * Returns the resource URL identified by the given resource.
    * 
    * @param name
    *           The relative path of the resource.
    * @return The class loader URL of the resource.
    * @throws MissingResourceException
    *            if the named resource cannot be found.
    */
   protected final URL getURL(String name) throws MissingResourceException
   {
      Class<? extends DynamicResourceBundle> baseClass = getClass();
      // getClass() is the runtime subclass, so a relative name resolves against the subclass's
      // package, not this one; a name with a leading "/" resolves from the class path root.
      URL url = getClass().getResource(name);

      if (null == url)
      {
         // The key reported is the image name, not the bundle key it was mapped under.
         throw new MissingResourceException("Resource URL not found for \""
               + name + "\".", baseClass.getName(), name);
      }

      return url;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected final Object handleGetObject(String key)
   {
      ResourceLoader resourceLoader = m_resourceLoaders.get(key);

      // Throwing here, rather than returning null, ends ResourceBundle.getObject at once, so
      // parent bundles are never consulted for a key this map lacks.
      if (null == resourceLoader)
      {
         throw new MissingResourceException("Resource not found for key \""
               + key + "\".", getClass().getName(), key);
      }

      return resourceLoader.getResource();
   }

   /**
    * Maps {@code source} to {@code key}.
    * 
    * @param key
    *           The key mapped to {@code source}.
    * @param source
    *           The source object.
    */
   protected final void put(String key, Object source)
   {
      // This replaces any earlier loader for the same key, including an image loader, and drops
      // that loader's cached value.
      m_resourceLoaders.put(key, new DirectResourceLoader(source));
   }

   /**
    * Maps {@code name} to {@code key}.
    * 
    * @param key
    *           The key mapped to {@code name}.
    * @param name
    *           The URL of the image file used as the source object.
    */
   protected final void putImageIcon(String key, String name)
   {
      // Map another resource loader to the resource key.
      m_resourceLoaders.put(key, new ImageIconResourceLoader(this, name));
   }
}
