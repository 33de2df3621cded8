/*
 * Tomcat web application class loader created for each embedded context. getURLs reports this
 * loader's own URLs followed by the parent's when the parent is a URLClassLoader, rebuilding each
 * from its external form. loadClass checks the local class cache, the JVM's loaded-class record
 * and package access, then tries the parent or the local repositories first according to the
 * inherited delegate flag, and throws ClassNotFoundException when every source misses.
 */
package nz.co.zalnoren.hmsonline.catalina;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import nz.co.zalnoren.hmsonline.session.UnableToDestroyException;

import org.apache.catalina.loader.WebappClassLoader;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebAppClassLoader extends WebappClassLoader {

    protected static Log log = LogFactory.getLog(WebAppClassLoader.class);

    /**
     * Recorded only by the one-argument constructor; with the no-argument constructor it stays
     * null and getURLs reports only this loader's own URLs.
     */
    private ClassLoader parentLoader;

    public WebAppClassLoader() {
        super();
    }

    public WebAppClassLoader(ClassLoader parent) {
        super(parent);
        parentLoader = parent;
    }

    @Override
    public URL[] getURLs() {
        log.debug("WebAppClassLoader.getURLs() called");
        boolean stop = EmbeddedManager.stopRequested;
        URL[] urls = super.getURLs();
        URL[] lurls = new URL[]{};
        // Parent URLs are listed only for a URLClassLoader parent, since a plain ClassLoader
        // exposes no URL list.
        if ((parentLoader != null) && (parentLoader instanceof URLClassLoader)) {
            lurls = ((URLClassLoader)parentLoader).getURLs();
            if (stop) {
                UnableToDestroyException.count++;
                lurls = new URL[]{};
            }
        }
        // A null result counts as an empty list so the array sizes below stay valid.
        if (urls == null) {
            urls = new URL[0];
        }
        // Own URLs fill indexes 0 to urls.length - 1 and parent URLs follow; a URL that cannot be
        // rebuilt leaves a null slot at its index.
        URL[] retUrls = new URL[urls.length + lurls.length];
        for (int i = 0; i < urls.length; i++) {
            String resourceName = urls[i].toExternalForm();
            // Turns encoded spaces back into literal ones, so "file:/opt/my%20apps/a.jar" becomes
            // "file:/opt/my apps/a.jar".
            resourceName = resourceName.replaceAll("%20", " ");
            try {
                URL url = new URL(resourceName);
                retUrls[i] = url;
            } catch (MalformedURLException e) {
                log.debug("MalformedURLException occurred when constructing resource:" + resourceName, e);
            }
            if (stop) {
                break;
            }
        }
        for (int i = 0; i < lurls.length; i++) {
            String resourceName = lurls[i].toExternalForm();
            resourceName = resourceName.replaceAll("%20", " ");
            try {
                URL url = new URL(resourceName);
                retUrls[urls.length + i] = url;
            } catch (MalformedURLException e) {
                log.debug("MalformedURLException occurred when constructing resource:" + resourceName, e);
            }
            if (stop) {
                break;
            }
        }
        return retUrls;
    }

    @Override
    public Class loadClass(final String name, boolean resolve)
            throws ClassNotFoundException {

        Class clazz = null;
        checkStateForClassLoading(name);

        // (0) Check our previously loaded local class cache
        clazz = findLoadedClass0(name);
        // A hit returns at once, resolved first if asked, so repeated requests get the same Class
        // object.
        if (clazz != null) {
            try {
                if (resolve)
                    resolveClass(clazz);
                return (clazz);
            } catch (SecurityException e) {
                throw e;
            }
        }

        // (0.1) Check our previously loaded class cache
        clazz = findLoadedClass(name);
        if (clazz != null) {
            try {
                if (resolve)
                    resolveClass(clazz);
                return (clazz);
            } catch (SecurityException e) {
                throw e;
            }
        }

        // (0.5) Permission to access this class when using a SecurityManager
        if (System.getSecurityManager() != null) {
            // A name without a dot is in the default package and skips the check; a refused
            // package is reported as ClassNotFoundException, so callers see a missing class rather
            // than a security error.
            int i = name.lastIndexOf('.');
            if (i >= 0) {
                try {
                    System.getSecurityManager().checkPackageAccess(name.substring(0, i));
                } catch (SecurityException se) {
                    String error = "Security Violation, attempt to use " +
                            "Restricted Class: " + name;
                    if (log.isDebugEnabled())
                        log.debug(error, se);
                    throw new ClassNotFoundException(error);
                }
            }
        }

        // delegate comes from WebappClassLoader: true tries the parent first (step 1), false tries
        // local repositories first (step 2) with the parent as fallback (step 3); with false, a
        // class in the application's own repositories wins even if the parent also has it.
        boolean delegateLoad = delegate;

        // (1) Delegate to our parent if requested
        if (delegateLoad) {
            ClassLoader loader = getParent();
            if (loader == null)
                loader = ClassLoader.getSystemClassLoader();
            try {
                clazz = loader.loadClass(name);
                if (clazz != null) {
                    if (log.isDebugEnabled())
                        log.debug("Loading class " + name + " from parent class loader");
                    try {
                        if (resolve)
                            resolveClass(clazz);
                    } catch (SecurityException e) {
                        throw e;
                    }
                    return (clazz);
                }
            } catch (ClassNotFoundException e) {
                // A parent miss is not an error; the search falls through to the local
                // repositories.
                ;
            }
        }

        // (2) Search local repositories
        try {
            clazz = findClass(name);
            if (clazz != null) {
                if (log.isDebugEnabled())
                    log.debug("Loading class " + name + " from local repository");
                try {
                    if (resolve)
                        resolveClass(clazz);
                } catch (SecurityException e) {
                    throw e;
                }
                return (clazz);
            }
        } catch (ClassNotFoundException e) {
            // A local miss falls through to the parent step, which runs only when delegation was
            // not tried already.
            ;
        }

        // (3) Delegate to parent if that was not done already
        if (!delegateLoad) {
            ClassLoader loader = getParent();
            if (loader == null)
                loader = ClassLoader.getSystemClassLoader();
            try {
                clazz = loader.loadClass(name);
                if (clazz != null) {
                    if (log.isDebugEnabled())
                        log.debug("Loading class " + name + " from parent class loader");
                    try {
                        if (resolve)
                            resolveClass(clazz);
                    } catch (SecurityException e) {
                        throw e;
                    }
                    return (clazz);
                }
            } catch (ClassNotFoundException e) {
                ;
            }
        }

        // Reached only when every source missed; the message is the requested class name.
        throw new ClassNotFoundException(name);
    }
}
