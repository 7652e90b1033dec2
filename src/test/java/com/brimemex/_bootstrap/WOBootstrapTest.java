/*
 * Checks the launcher end to end by starting it in a child java process whose class path holds
 * only the launcher's own classes, then reading its merged output and exit status. A one-time
 * setup compiles three small application classes into a shared temporary folder. Each test then
 * builds a bundle folder with a classpath file that names that folder, launches the child, and
 * asserts on the status and printed text. The application classes print their arguments, whether
 * the context class loader is the one that loaded them, and the published classpath property, so
 * assertions can see exactly what the launcher handed over.
 */
package com.brimemex._bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the launcher as a user does: a separate java process on the launcher's built classes alone,
 * in a bundle folder made here, whose classpath file names application classes compiled here.
 */
class WOBootstrapTest {

	/**
	 * Each %<s reuses the single %s argument, so one format call fills all three spots; "App"
	 * yields class test.App printing "App ran with [...]".
	 */
	private static final String APP_SOURCE = "package test; public class %s { public static void main(String[] args) {"
		+ " System.out.println(\"%<s ran with \" + java.util.Arrays.toString(args)"
		+ " + \", context loader \" + (Thread.currentThread().getContextClassLoader() == %<s.class.getClassLoader())"
		+ " + \", classpath \" + System.getProperty(\"com.brimemex.classpath\")); } }";

	@TempDir
	static Path sources;
	/** The folder of the application classes, as a classpath file line; on no launcher class path. */
	static String apps;

	/**
	 * A fresh folder for each test, so bundles with the same name in different tests never meet.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void compileApplications() throws Exception {
		Path app = Files.writeString(sources.resolve("App.java"), String.format(APP_SOURCE, "App"));
		Path other = Files.writeString(sources.resolve("Other.java"), String.format(APP_SOURCE, "Other"));
		Path noMain = Files.writeString(sources.resolve("NoMain.java"), "package test; public class NoMain {}");
		Path classes = sources.toRealPath().resolve("classes");
		// Null streams make the system compiler use the console; a status of 0 means all three
		// sources compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
			app.toString(), other.toString(), noMain.toString()));
		// The trailing separator marks a folder entry, and tests compare this exact string against
		// the classpath the child prints.
		apps = classes + File.separator;
	}

	private Path bundle(String name, String classpathFile, String... lines) throws Exception {
		// Builds <dir>/<name>/Contents/<classpathFile>, for example
		// Shop.woa/Contents/UNIX/UNIXClassPath.txt.
		Path file = dir.toRealPath().resolve(name + "/Contents/" + classpathFile);
		Files.createDirectories(file.getParent());
		Files.write(file, List.of(lines));
		// Three parents up is the bundle root (UNIXClassPath.txt, UNIX, Contents, Shop.woa); this
		// holds only because every caller passes a file one folder below Contents.
		return file.getParent().getParent().getParent();
	}

	/**
	 * Properties go before -cp so the JVM reads them as system properties; args after the class
	 * name reach the launcher's main.
	 */
	private static String launch(int expectedStatus, Path workDir, String classPath, List<String> properties, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
		command.addAll(properties);
		command.addAll(List.of("-cp", classPath, WOBootstrap.class.getName()));
		command.addAll(List.of(args));
		// Merging stderr into stdout leaves one stream to drain, so the child cannot stall on a
		// full error pipe, and every message lands in the output.
		Process process = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		// The output is the failure message, so a wrong status shows what the child printed.
		assertEquals(expectedStatus, process.waitFor(), output);
		return output;
	}

	private static String launch(int expectedStatus, Path workDir, List<String> properties, String... args) throws Exception {
		return launch(expectedStatus, workDir, launcherClasses(), properties, args);
	}

	private static String launcherClasses() throws Exception {
		// The code source location of the launcher class is its classes folder or jar, so the
		// child sees neither test classes nor application classes.
		return Path.of(WOBootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
	}

	private static void assertContains(String expected, String output) {
		assertTrue(output.contains(expected), "expected \"" + expected + "\" in:\n" + output);
	}

	@Test
	void launchesApplicationWithSameArguments() throws Exception {
		Path bundle = bundle("Shop.woa", "UNIX/UNIXClassPath.txt", "# ApplicationClass == test.App", apps);
		String output = launch(0, bundle, List.of("-DWOPlatform=UNIX"), "one", "two words");
		// "two words" arrives as one argument, and "context loader true" shows the thread's
		// context loader is the loader of test.App.
		assertContains("App ran with [one, two words], context loader true, classpath " + apps, output);
	}

	@Test
	void propertyWinsOverClasspathLineOverDefault() throws Exception {
		// With two class lines, the test expects the first, test.Other, to win.
		Path bundle = bundle("Shop.woa", "UNIX/UNIXClassPath.txt",
			"# ApplicationClass == test.Other", "# ApplicationClass == test.NoMain", apps);
		assertContains("App ran", launch(0, bundle, List.of("-DWOPlatform=UNIX", "-DWOApplicationClass=test.App")));
		assertContains("Other ran", launch(0, bundle, List.of("-DWOPlatform=UNIX")));

		Path plain = bundle("Plain.woa", "UNIX/UNIXClassPath.txt", apps);
		// With no class line and no property, the default class is not on the generated classpath,
		// so status 1 is expected.
		String output = launch(1, plain, List.of("-DWOPlatform=UNIX"));
		assertContains("WOApplicationClass is null, defaulting to com.brimemex.appserver.WOApplication", output);
		assertContains("Can't load com.brimemex.appserver.WOApplication class, exiting...", output);
	}

	@Test
	void classWithoutMainExitsWithOne() throws Exception {
		Path bundle = bundle("Shop.woa", "UNIX/UNIXClassPath.txt", "# ApplicationClass == test.NoMain", apps);
		assertContains("Can't find main method on class test.NoMain, exiting...", launch(1, bundle, List.of("-DWOPlatform=UNIX")));
	}

	@Test
	void publishesFileEntriesThenExtensionsThenEnvironment() throws Exception {
		// The space-and-tab line is expected to be skipped; APPROOT expands to the bundle's
		// Contents folder.
		Path bundle = bundle("Shop.woa", "UNIX/UNIXClassPath.txt", "# ApplicationClass == test.App", " \t", "APPROOT/Resources/Java");
		Path contents = bundle.resolve("Contents");
		Files.createDirectories(contents.resolve("Resources/Java"));
		Files.createDirectories(contents.resolve("Extensions"));
		Files.createFile(contents.resolve("Extensions/a.jar"));
		Files.createFile(contents.resolve("Extensions/notes.txt"));
		Path localExtensions = Files.createDirectories(dir.toRealPath().resolve("local/Library/WebObjects/Extensions"));
		Files.createFile(localExtensions.resolve("b.ZIP"));

		// The leading space in WOEnvClassPath forms a blank first entry, which the expected string
		// shows dropped.
		String output = launch(0, bundle, List.of("-DWOPlatform=UNIX", "-DWOLocalRootDirectory=" + dir.resolve("local"),
			"-DWOEnvClassPath= " + File.pathSeparator + apps));
		// Expected order: file entries, the bundle's a.jar (not notes.txt) and then its Extensions
		// folder, the local b.ZIP (extension matched regardless of case) and then its folder, and
		// finally environment entries.
		String expected = String.join(File.pathSeparator, contents + "/Resources/Java/", contents + "/Extensions/a.jar",
			contents + "/Extensions/", localExtensions + "/b.ZIP", localExtensions + "/", apps);
		assertContains("Generated classpath:", output);
		// The trailing newline anchors the match, so no extra entry may follow.
		assertContains("classpath " + expected + "\n", output);
	}

	@Test
	void replacesFirstRootTokenAndPrefersBundleFramework() throws Exception {
		// Only the first root token is replaced and text before it is dropped: x/WOROOT/lib/wo.jar
		// becomes /wo/lib/wo.jar.
		Path bundle = bundle("Shop.woa", "UNIX/UNIXClassPath.txt", "# ApplicationClass == test.App",
			"x/WOROOT/lib/wo.jar", "HOMEROOT/home.jar", "LOCALROOT/Frameworks/F.framework/f.jar",
			"LOCALROOT/Frameworks/G.framework/g.jar", "WEBINFROOT/w.jar", "WOAINSTALLROOT/i.jar");
		Path contents = bundle.resolve("Contents");
		Files.createDirectories(contents.resolve("Frameworks/F.framework"));
		Files.createFile(contents.resolve("Frameworks/F.framework/f.jar"));

		String output = launch(0, bundle, List.of("-DWOPlatform=UNIX", "-DWORootDirectory=/wo", "-DWOLocalRootDirectory=/local",
			"-Duser.home=/home/u", "-DWOEnvClassPath=" + apps));
		// F.framework exists in the bundle, so its entry points at the bundle copy, while
		// G.framework keeps /local; WEBINFROOT and WOAINSTALLROOT both map to Contents.
		String expected = String.join(File.pathSeparator, "/wo/lib/wo.jar", "/home/u/home.jar", contents + "/Frameworks/F.framework/f.jar",
			"/local/Frameworks/G.framework/g.jar", contents + "/w.jar", contents + "/i.jar", apps);
		assertContains("classpath " + expected + "\n", output);
	}

	@Test
	void appEntryInClassPathChoosesBundle() throws Exception {
		Path bundle = bundle("Shop.app", "Windows/CLSSPATH.TXT", "# ApplicationClass == test.App", apps);
		// Run from dir rather than the bundle, so the bundle can be found only through the .app
		// entry on the java class path.
		String output = launch(0, dir, launcherClasses() + File.pathSeparator + bundle, List.of("-DWOPlatform=Windows"), "go");
		assertContains("Loading " + bundle + "/Contents/Windows/CLSSPATH.TXT", output);
		assertContains("App ran with [go]", output);
	}

	@Test
	void choosesClasspathFileByPlatformOrPath() throws Exception {
		Path bundle = bundle("Shop.woa", "MacOS/MacOSClassPath.txt", "# ApplicationClass == test.App", apps);
		// Plan9 is unknown, so MacOS applies and MacOS/MacOSClassPath.txt is read.
		String output = launch(0, bundle, List.of("-DWOPlatform=Plan9"));
		assertContains("Unrecognized platform: Plan9, defaulting to MacOS", output);
		assertContains("App ran", output);

		Path file = Files.write(dir.resolve("other.txt"), List.of("# ApplicationClass == test.Other", apps));
		// An explicit file path overrides the platform's file inside the bundle.
		assertContains("Other ran", launch(0, bundle, List.of("-DWOPlatform=UNIX", "-DWOClasspathFilePath=" + file)));
	}

	@Test
	void missingOrUnreadableClasspathFileLeavesEnvironmentEntries() throws Exception {
		// A missing file and a directory both fail to read; the launcher is expected to go on with
		// environment entries alone and exit 0.
		for (Path file : List.of(dir.resolve("missing.txt"), dir)) {
			String output = launch(0, dir, List.of("-DWOClasspathFilePath=" + file, "-DWOEnvClassPath=" + apps,
				"-DWOApplicationClass=test.App"));
			assertContains(file + " could not be read", output);
			assertContains("App ran with [], context loader true, classpath " + apps + "\n", output);
		}
	}
}
