/*
 * A URL class loader that consults its parent first by default, with a switch for child-first
 * lookup. getURLs hands back copies with encoded spaces restored. getResourceAsStream adds a
 * fallback that opens the jar file named in the resource URL and reads the entry whole into
 * memory. Diagnostics go through BootStrap.log.
 */
package nz.co.zalnoren.hmsonline.startup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class URLClassLoaderExtn extends URLClassLoader {

	/**
	 * true gives parent-first delegation; false gives child-first.
	 */
	private boolean parentLoaderPriority = true;

	public URLClassLoaderExtn(URL[] urls) {
		super(urls);

	}

	public URLClassLoaderExtn(URL[] urls, ClassLoader parent) {
		super(urls, parent);

	}

	@Override
	public URL[] getURLs() {
		// "%20" becomes a space, for example "file:/a%20b/x.jar" becomes "file:/a b/x.jar". An
		// entry whose rebuilt URL is malformed is left null in the result.
		URL[] urls = super.getURLs();
		URL[] newUrls = new URL[urls.length];
		BootStrap.log("URLClassLoaderExtn.getURLs() called");
		for (int i = 0; i < urls.length; i++) {
			String urlString = urls[i].toExternalForm();
			urlString = urlString.replaceAll("%20", " ");
			try {
				newUrls[i] = new URL(urlString);
			} catch (MalformedURLException e) {
				BootStrap.log("MalformedURLException occurred when constructing resource:" + urlString, e);
			}
		}
		return newUrls;
	}

	@Override
	public InputStream getResourceAsStream(String resource) {
		// return null if input is null or empty
		if (resource == null || (resource = resource.trim()).length() == 0) {
			return null;
		}

		InputStream stream = super.getResourceAsStream(resource);
		if (stream != null) {
			return stream;
		}
		// The located URL is used only to find the jar that holds the resource.
		URL url = super.getResource(resource);
		if (url == null) {
			return super.getResourceAsStream(resource);
		}
		
		//handle leading /
		if (resource.charAt(0) == '/') {
			resource = resource.substring(1);
		}
				
		try {
			String path = url.getPath();
			String protocol = url.getProtocol();
			if (path != null && protocol != null && protocol.equalsIgnoreCase("jar")) {
				// Decoding turns escapes such as "%20" into real characters so JarFile can open
				// the file on disk.
				path = URLDecoder.decode(path, "utf-8");
				BootStrap.log("found path from here:" + path);
				int loc = path.indexOf("jar!");
				if (loc != -1) {
					// Skips the leading "file:" prefix, five characters, and keeps everything up to
					// and including ".jar", for example "file:/x/a.jar!/r" gives "/x/a.jar".
					String jarFileName = path.substring(5, loc + 3);
					
					
					// The entry is read whole, so the JarFile is closed before its bytes are returned.
					try (JarFile jarFile = new JarFile(jarFileName)) {
						JarEntry jarEntry = jarFile.getJarEntry(resource);
						if (jarEntry != null) {
							return new ByteArrayInputStream(jarFile.getInputStream(jarEntry).readAllBytes());
						}
					}
				}
			}
		} catch (IOException exception) {
			BootStrap.log("IOException occurred when loading resource:" + url, exception);
		}
		// Reached when the URL is not a jar URL, the entry is missing, or reading failed.
		return super.getResourceAsStream(resource);
	}

	/**
	 * Order: an already loaded class, then the parent when parent-first, then this loader's URLs,
	 * then the parent when child-first.
	 */
	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class c = findLoadedClass(name);
		ClassNotFoundException ex = null;
		boolean triedParent = false;
		if (c == null && getParent() != null && isParentLoaderPriority()) {
			triedParent = true;
			try {
				c = getParent().loadClass(name);
			} catch (ClassNotFoundException e) {
				ex = e;
			}
		}

		if (c == null) {
			try {
				c = findClass(name);
			} catch (ClassNotFoundException e) {
				ex = e;
			}
		}
		// fall back to the parent only if it was not tried first
		if (c == null && getParent() != null && !triedParent) {
			// Here the parent's ClassNotFoundException propagates directly.
			c = getParent().loadClass(name);
		}

		// ex is set on every path that reaches here with c null, because each failed lookup above
		// records its exception.
		if (c == null) {
			throw ex;
		}
		if (resolve) {
			resolveClass(c);
		}
		return c;
	}

	public void setParentLoaderPriority(boolean parentLoaderPriority) {
		this.parentLoaderPriority = parentLoaderPriority;
	}

	public boolean isParentLoaderPriority() {
		return this.parentLoaderPriority;
	}
}
