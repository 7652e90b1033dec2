/*
 * Starts an application by building a classpath from a per-platform classpath file, extension
 * directories and an optional extra path, then loading the application class through a new
 * URLClassLoader and calling its static main. main runs the steps in a fixed order: system
 * properties set the root directories, the classpath file is read, and tokenizeClasspath resolves
 * each entry once and caches the list in a static array. Both the joined classpath property and
 * the class loader's URL array come from that cached list. A comment line in the classpath file
 * can name the application class when no property does.
 */
package com.brimemex._bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class WOBootstrap {

	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////

		private static final String APPROOT = "APPROOT";
		/**
		 * Placeholder tokens in classpath entries. getRealPath replaces the first token found,
		 * checking them in its own fixed order.
		 */
		private static final String WOROOT = "WOROOT";
		private static final String HOMEROOT = "HOMEROOT";
		private static final String LOCALROOT = "LOCALROOT";
		private static final String WEBINFROOT = "WEBINFROOT";
		private static final String WOAINSTALLROOT = "WOAINSTALLROOT";
		
		/**
		 * Set by initializeFromCommandLineProperties. appRoot always ends in "/Contents" after
		 * that call.
		 */
		private static String appRoot;
		private static String woRoot;
		private static String homeRoot;
		private static String localRoot;
		private static String webInfRoot;
		private static String woaInstallRoot;	
		private static String classpathFilePath;
		private static String envClassPath;
		private static String platform;

		private static String woAppClass;
		private static URLClassLoader classLoader;
		private static File classpathFile;
		private static String classpath;
		/**
		 * Cache filled by the first tokenizeClasspath call; once it is set, later calls ignore
		 * their argument.
		 */
		private static String[] tokenizedClasspath;

		private static JavaArchiveFilter jaf = new JavaArchiveFilter();


	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////

		public static void main (String[] args) {		
			// Must come first, because readInClasspathFromFile builds its default path from
			// appRoot and platform.
			initializeFromCommandLineProperties();
			readInClasspathFromFile();
			// This first tokenizeClasspath call fills the cache that the class loader on the next
			// line reuses.
			System.getProperties().put("com.brimemex.classpath",
			mangleClasspathForBundle(classpath));

			// With the bootstrap's own loader as parent, classes that loader can already see are
			// found there before the listed URLs.
			classLoader = new URLClassLoader(mangleClasspathForClassLoader(classpath), WOBootstrap.class.getClassLoader());
			Thread.currentThread().setContextClassLoader(classLoader);

			try {
				if (woAppClass == null) {
					System.err.println("WOApplicationClass is null, defaulting to com.brimemex.appserver.WOApplication");
					woAppClass = "com.brimemex.appserver.WOApplication";
				}
				Class c = classLoader.loadClass(woAppClass);
				if (c != null) {
					Method m = c.getMethod("main", String[].class);
					// The receiver is ignored for a static main; wrapping args in an Object array
					// passes it as the single String[] argument instead of spreading it as
					// varargs.
					m.invoke(c, new Object[] { args });
				}
			}
			catch (ClassNotFoundException e) {
				System.err.println("Can't load " + woAppClass + " class, exiting...");
				e.printStackTrace(System.err);
				System.exit(1);
			}
			catch (NoSuchMethodException e) {
				System.err.println("Can't find main method on class " + woAppClass + ", exiting...");
				e.printStackTrace(System.err);
				System.exit(1);
			}
			catch (IllegalAccessException e) {
				System.err.println("Can't invoke main method on class " + woAppClass + ", exiting...");
				e.printStackTrace(System.err);
				System.exit(1);
			}
			catch (Throwable t) {
				t.printStackTrace(System.err);
				System.exit(1);
			}
		}

		////////////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////

		public static String stringFromFile(File f) {
			FileInputStream in = null;
			byte[] data = null;

			if (f != null && f.exists()) {
				try {
					int length = (int)f.length();
					in = new FileInputStream(f);

					data = new byte[length];
				
					int n = 0;
					int offset = 0;
					// read may return fewer bytes than requested, so it loops until the array is
					// full.
					while (offset < length) {
						n = in.read(data, offset, length - offset);
						offset += n;
					}
				}
				catch (IOException e) {
					System.err.println("Exception while reading from file: " + e.getMessage());
					System.err.println(e);
					return null;
				}
				finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							System.err.println("Exception while closing file input stream: " + e.getMessage());
							System.err.println(e);
						}
						in = null;
					}
				}
				return new String(data);
			}
			else {
				return null;
			}
		}

		////////////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////
	
		private static String getRealPath(String s) {
			if (s == null || s.equals(""))
				return null;
			else if (s.charAt(0) == '#') {
				processComment(s);
				return null;
			}

			String mangledString = s;
			int index;

			// Any entry containing ".framework" qualifies, wherever it appears.
			boolean isFramework = (mangledString.indexOf(".framework") != -1);

			// Text before the token is dropped. For example, "LOCALROOT/Library/x.jar" at index 0
			// becomes localRoot + "/Library/x.jar".
			if ((index = mangledString.indexOf(WOROOT)) != -1) {
				mangledString = mangleWithAppRoot(mangledString, WOROOT, woRoot, index, isFramework);
			} else if ((index = mangledString.indexOf(LOCALROOT)) != -1) {
				mangledString = mangleWithAppRoot(mangledString, LOCALROOT, localRoot, index, isFramework);
			} else if ((index = mangledString.indexOf(HOMEROOT)) != -1) {
				mangledString = mangleWithAppRoot(mangledString, HOMEROOT, homeRoot, index, isFramework);
			} else if ((index = mangledString.indexOf(APPROOT)) != -1) {
				mangledString = mangleForRealPath(mangledString, APPROOT, appRoot, index);
			} else if ((index = mangledString.indexOf(WOAINSTALLROOT)) != -1) {
				mangledString = mangleForRealPath(mangledString, WOAINSTALLROOT, woaInstallRoot, index);
			} else if ((index = mangledString.indexOf(WEBINFROOT)) != -1) {
				mangledString = mangleForRealPath(mangledString, WEBINFROOT, webInfRoot, index);
			}

			if (mangledString != null) {
				try {
					File f = new File(mangledString);
					// URLClassLoader treats a URL ending in '/' as a directory and anything else
					// as a JAR. Files are neither canonicalized nor checked for existence.
					if (f.exists() && f.isDirectory()) {
						mangledString = f.getCanonicalPath();
						char lastChar = mangledString.charAt(mangledString.length() - 1);
						if (lastChar != File.separatorChar)
							mangledString = mangledString + File.separator;
					}
				} catch (IOException e) {
					System.err.println("Exception loading path for " + mangledString + ": " + e);
					return null;
				}
			}

			return mangledString;
		}

		/**
		 * Returns the replacement plus the text after the token. With target "WOROOT/a.jar",
		 * subTarget "WOROOT" and index 0, the result is replacement + "/a.jar".
		 */
		private static String mangleForRealPath(String target, String subTarget, String replacement, int subTargetIndex) {
			return replacement + target.substring(subTargetIndex + subTarget.length());
		}

		/**
		 * When a root was defaulted to appRoot, the equals test skips the redundant existence
		 * check.
		 */
		private static String mangleWithAppRoot(String target, String subTarget, String replacement, int subTargetIndex, boolean isFramework) {
			// For frameworks, prefer the path under the app root if it exists
			if (isFramework && (! replacement.equals(appRoot))) {
				String primaryRealPath = mangleForRealPath(target, subTarget, appRoot, subTargetIndex);
				if (new File(primaryRealPath).exists())
					return primaryRealPath;
			}
			return mangleForRealPath(target, subTarget, replacement, subTargetIndex);
		}
		
		/**
		 * Parses a line such as "# ApplicationClass == com.example.Main". "ApplicationClass" is
		 * found at 2 and "==" at 19, so index becomes 21, and the text after it is trimmed to the
		 * class name.
		 */
		private static void processComment(String s) {
				// A WOApplicationClass property, or an earlier comment line, takes precedence.
				if (woAppClass == null) {
					int index = s.indexOf("ApplicationClass");
					if (index != -1) {
						index = s.indexOf("==", index);
						index += 2;
						// If "==" is missing, indexOf gives -1 and adding 2 gives 1, which fails
						// the > 1 test. At least two characters must follow "==".
						if (index > 1 && index < s.length() - 1) {
							String mainClassName = s.substring(index, s.length());
							if (mainClassName != null) {
								mainClassName = mainClassName.trim();
								if (! mainClassName.equals("")) {
									System.out.println("Setting WOApplicationClass to " + mainClassName);
									woAppClass = mainClassName;
								}
							}
						}
					}
				}
		}
		
		/**
		 * Order of the result: resolved file lines, archives in appRoot/Extensions and then that
		 * directory, the same for the local extensions directory, then the WOEnvClassPath entries.
		 */
		private static String[] tokenizeClasspath(String classpath) {
			if (tokenizedClasspath == null) {
				// Splitting on both CR and LF handles either line ending. StringTokenizer skips
				// the empty tokens between them.
				StringTokenizer st = new StringTokenizer(classpath, "\r\n");
				ArrayList<String> path = new ArrayList<String>();

				String mangledString;
				while (st.hasMoreTokens()) {
					mangledString = getRealPath(st.nextToken().trim());
					if (mangledString != null)
						path.add(mangledString);
				}

				// appRoot already ends in "/Contents", so this is the bundle's Contents/Extensions
				// directory.
				addArchivesToList(new File(appRoot + "/Extensions/"), path);
				addArchivesToList(new File(localRoot + "/Library/WebObjects/Extensions/"), path);

				if (envClassPath != null && (! envClassPath.equals(""))) {
					// Unlike file lines, these entries are split on the platform path separator.
					st = new StringTokenizer(envClassPath, File.pathSeparator);

					while (st.hasMoreTokens()) {
						mangledString = getRealPath(st.nextToken().trim());
						if (mangledString != null)
							path.add(mangledString);
					}
				}

				tokenizedClasspath = path.toArray(new String[0]);
				System.out.println("Generated classpath: ");
				for (int i = 0; i < tokenizedClasspath.length; i++)
					System.out.println("  " + tokenizedClasspath[i]);
			}

			return tokenizedClasspath;
		}

		/**
		 * Appends each .jar or .zip directly inside f, then f itself with a trailing separator.
		 * listFiles returns no guaranteed order.
		 */
		private static void addArchivesToList(File f, ArrayList<String> list) {
			if (f != null && f.exists() && f.isDirectory()) {
				File[] extensions = f.listFiles(jaf);
				for (int i = 0; i < extensions.length; i++) {
					try {
						// An archive whose canonical path cannot be resolved is silently left out.
						list.add(extensions[i].getCanonicalPath());
					} catch (IOException e) {
						//do nothing
					}
				}
				try {
					list.add(f.getCanonicalPath() + File.separator);
				} catch (IOException e) {
					//do nothing
				}
			}			
		}

		private static URL[] mangleClasspathForClassLoader(String classpath) {
			// Windows paths begin with a drive letter and need an extra slash
			String rawPathPrefix = "file://";

			if (File.pathSeparatorChar == ';')
				rawPathPrefix = "file:///";

			String[] tokenizedClasspath = tokenizeClasspath(classpath);
			URL[] rawPath = new URL[tokenizedClasspath.length];
			try {

				for (int i = 0; i < rawPath.length; i++) {
					rawPath[i] = new URL(rawPathPrefix + tokenizedClasspath[i]);
				}
				return rawPath;
			} catch (Throwable t) {
				// This runs before main's try block, so a bad entry ends startup with an uncaught
				// exception.
				throw new RuntimeException("Error creating URL " + t);
			}
		}
		
		private static String mangleClasspathForBundle(String classpath) {
			String[] tokenizedClasspath = tokenizeClasspath(classpath);
			// An empty list yields an empty string; otherwise the entries are joined with the
			// platform path separator.
			if (tokenizedClasspath.length == 0)
				return "";

			// Only an initial capacity: the original length plus one per separator. The buffer
			// grows if resolved paths are longer.
			StringBuffer mangledClassPath = new StringBuffer(classpath.length() + tokenizedClasspath.length);
			
			mangledClassPath.append(tokenizedClasspath[0]);
			
			for (int i = 1; i < tokenizedClasspath.length; i++) {
				mangledClassPath.append(File.pathSeparator);
				mangledClassPath.append(tokenizedClasspath[i]);
			}
			
			return mangledClassPath.toString();
		}

		////////////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////

		private static void initializeFromCommandLineProperties() {
			// Derive the application directory from a ".app" entry in java.class.path
			String cp = System.getProperty("java.class.path");
			if (cp != null) {
				// Uses the first ".app" in the JVM classpath. For
				// "/opt/a.jar:/srv/Foo.app/Contents/x.jar", the ':' at 10 plus one gives 11, so
				// the directory is "/srv/Foo.app".
				int appIndex = cp.indexOf(".app");
				if (appIndex != -1) {
					// If no separator precedes it, lastIndexOf gives -1 and the next line turns
					// that into 0, the start of the string.
					int lastClassPathChar = cp.lastIndexOf(File.pathSeparatorChar, appIndex);
					lastClassPathChar += 1;  // Move up one character so that we can skip the pathSeparatorChar...
					System.setProperty("webobjects.user.dir", cp.substring(lastClassPathChar, appIndex + 4));
				}
			}
			woRoot = System.getProperty("WORootDirectory");
			localRoot = System.getProperty("WOLocalRootDirectory");

			// Prefer webobjects.user.dir, fall back to user.dir
			appRoot = System.getProperty("webobjects.user.dir");
			if (appRoot == null) 
				appRoot = System.getProperty("user.dir");
			
			homeRoot = System.getProperty("user.home");

			// The APPROOT, WOAINSTALLROOT and WEBINFROOT tokens all resolve inside the bundle's
			// Contents directory.
			appRoot = appRoot + "/Contents";
			woaInstallRoot = webInfRoot = appRoot;
			
			// Optional
			envClassPath = System.getProperty("WOEnvClassPath");
			
			// May also be set from a comment line in the classpath file
			woAppClass = System.getProperty("WOApplicationClass");
			
			platform = System.getProperty("WOPlatform");
			
			classpathFilePath = System.getProperty("WOClasspathFilePath");

			// These defaults come after appRoot has gained "/Contents", so the missing roots point
			// there too.
			if (localRoot == null) {
				System.err.println("WOLocalRootDirectory is null, defaulting to APPROOT (" + appRoot + ") ");
				localRoot = appRoot;
			}
			if (woRoot == null) {
				System.err.println("WORootDirectory is null, defaulting to APPROOT (" + appRoot + ") ");
				woRoot = appRoot;
			}
		}

		////////////////////////////////////////////////////////////////////////////////
		////////////////////////////////////////////////////////////////////////////////

		public static class JavaArchiveFilter implements FilenameFilter {

			private final static String JAR = ".jar";
			private final static String ZIP = ".zip";

			/**
			 * Matching is case-insensitive, so "LIB.JAR" is accepted.
			 */
			public boolean accept(File dir, String name) {
				if (name != null) {
					name = name.toLowerCase();
					if (name.endsWith(JAR) || name.endsWith(ZIP))
						return true;
					else
						return false;
				}
				else
					return false;
			}
		}

		/**
		 * An explicit WOClasspathFilePath wins. Otherwise the platform picks the file, and any
		 * unknown or missing platform falls back to the MacOS file.
		 */
		public static void readInClasspathFromFile() {
			if (classpathFilePath == null) {
				if ("UNIX".equals(platform)) {
					classpathFilePath = appRoot + "/UNIX/UNIXClassPath.txt";
				} else if ("Windows".equals(platform)) {
					classpathFilePath = appRoot + "/Windows/CLSSPATH.TXT";
				} else if ("MacOS".equals(platform)) {
					classpathFilePath = appRoot + "/MacOS/MacOSClassPath.txt";
				} else {
					System.err.println("Unrecognized platform: " + platform + ", defaulting to MacOS");
					classpathFilePath = appRoot + "/MacOS/MacOSClassPath.txt";
				}
			}

			System.out.println("Loading " + classpathFilePath);
			if (classpathFilePath != null) {
				classpathFile = new File(classpathFilePath);
				classpath = stringFromFile(classpathFile);
			}
			// An unreadable file leaves an empty classpath, so only extension archives and
			// WOEnvClassPath entries remain.
			if (classpath == null) {
				System.err.println(classpathFilePath + " could not be read");
				classpath = "";
			}
		}

	}
