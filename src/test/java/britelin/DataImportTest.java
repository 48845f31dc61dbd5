/*
 * Builds a Derby database once per class by running ij as a child process, then calls
 * DataImport.run against it in several setups: a config in the installation, a config in the
 * import folder, a plain connection string, an already running server and a broken schema. Most
 * tests share the one installation, so a test that writes its Hibernate/hibernate.cfg.xml must do
 * so before its own call to run(). Each test gets import and log folders under its own name in the
 * TemporaryFolder.
 */
package britelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Calls run() as a back end does, on databases made by ij from example/v4.sql, with the Derby jars
 * that the build copies to target/derby. Each test that runs a server has a port of its own.
 */
public class DataImportTest {

	/**
	 * Relative to the working directory; it is passed to run() and used as ij's classpath
	 * wildcard.
	 */
	private static final String JAR_PATH = "target/derby";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** An installation's folder, ending with a separator, whose database every import test shares. */
	private static String v4Path;

	@BeforeClass
	public static void createDatabase() throws Exception {
		// Empty extra SQL gives the plain schema and data.
		v4Path = makeInstallation("v4", "");
	}

	/** Makes an installation's folder holding a database made by ij from example/v4.sql and extraSql. */
	private static String makeInstallation(String name, String extraSql) throws Exception {
		// TemporaryFolder.newFolder throws if the folder already exists, so each installation name
		// can be used only once per class.
		Path script = tmp.newFolder(name).toPath().resolve("v4.sql");
		// The extra SQL runs after the whole script, so a DROP TABLE acts on the built schema.
		Files.writeString(script, Files.readString(Path.of("example/v4.sql")) + extraSql);
		// The ij.connection.v4 property makes ij open a connection named v4 before running the
		// script, and create=true creates RadiCSDB beside the script. ij's output goes to ij.out
		// for inspection.
		Process ij = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", JAR_PATH + "/*",
				"-Dij.connection.v4=jdbc:derby:" + script.resolveSibling("RadiCSDB") + ";create=true;user=tedori",
				"org.apache.derby.tools.ij", script.toString())
				.redirectErrorStream(true).redirectOutput(script.resolveSibling("ij.out").toFile()).start();
		// A nonzero exit fails the calling test or the @BeforeClass setup.
		assertEquals(0, ij.waitFor());
		// The trailing separator lets callers append paths such as "Hibernate/hibernate.cfg.xml"
		// directly.
		return script.getParent().toString() + File.separator;
	}

	/** An import folder named "DataImport/" (11 characters) beside the log folder that run() writes to. */
	private static String importDir(String name) throws IOException {
		// The tests later read "../log/..." relative to the returned import folder, so the log
		// folder must be its sibling.
		tmp.newFolder(name, "log");
		return tmp.newFolder(name, "DataImport").getPath() + File.separator;
	}

	private static void writeCfg(File file, int port, String user) throws IOException {
		// The installation has no Hibernate/ folder until a test writes the first config into it.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "<hibernate-configuration><session-factory>"
				+ "<property name=\"connection.url\">jdbc:derby://localhost:" + port + "/../RadiCSDB</property>"
				+ "<property name=\"connection.username\">" + user + "</property>"
				+ "<property name=\"connection.password\">test</property>"
				+ "</session-factory></hibernate-configuration>");
	}

	private static boolean answers(int port) {
		// Any accepted connection counts as a listening server; a refused one throws and gives
		// false.
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The raw HashMap from run() is cast unchecked to the nested shape that the tests read.
	 */
	@SuppressWarnings("unchecked")
	private static HashMap<String, ArrayList<HashMap<String, String>>> data(HashMap<String, HashMap> result) {
		return result.get("data");
	}

	@Test
	public void importsInCallsOf400RowsResumingFromTheCounts() throws Exception {
		writeCfg(new File(v4Path + "Hibernate/hibernate.cfg.xml"), 1531, "tedori");
		String importDirPath = importDir("import");

		HashMap<String, HashMap> first = DataImport.run("", v4Path, JAR_PATH, importDirPath, File.separator, 0, 0);
		assertFalse("the server that run() started is stopped", answers(1531));
		HashMap<String, ArrayList<HashMap<String, String>>> data = data(first);
		// 2 + 398 = 400 rows in the first call.
		assertEquals("T_AMBIENT_LUMINANCE and the other empty tables have no key", Set.of("T_MONITOR", "T_CALMODE"), data.keySet());
		assertEquals(2, data.get("T_MONITOR").size());
		assertEquals(398, data.get("T_CALMODE").size());
		// 500 rows of T_CALMODE minus the 398 returned leaves 102.
		assertEquals(Map.of("remainingTableNum", "34", "remainingRecodeNum", "102"), first.get("counts"));
		HashMap<String, String> blobs = new HashMap<String, String>();
		for (HashMap<String, String> row : data.get("T_MONITOR")) {
			blobs.put(row.get("ID"), row.get("DATA"));
		}
		// The BLOB comes back as text, and a null BLOB keeps its key with a null value.
		assertEquals("cafe à la crème", blobs.get("1"));
		assertTrue(blobs.containsKey("2"));
		assertNull(blobs.get("2"));

		// The counts that the first call returned are passed back, as ImportAll does.
		HashMap<String, HashMap> second = DataImport.run("", v4Path, JAR_PATH, importDirPath, File.separator, 34, 102);
		HashMap<String, ArrayList<HashMap<String, String>>> rest = data(second);
		assertEquals(Set.of("T_CALMODE", "T_PASSWORD"), rest.keySet());
		assertEquals(Map.of("remainingTableNum", "0", "remainingRecodeNum", "0"), second.get("counts"));
		Set<String> ids = new HashSet<String>();
		for (HashMap<String, String> row : data.get("T_CALMODE")) {
			ids.add(row.get("ID"));
		}
		for (HashMap<String, String> row : rest.get("T_CALMODE")) {
			ids.add(row.get("ID"));
		}
		// 398 IDs from the first call plus the second call's rows must make 500 distinct IDs, so
		// the resumed call neither skipped nor repeated a row.
		assertEquals("every row of T_CALMODE once", 500, ids.size());
		assertFalse(Files.readAllLines(Path.of(importDirPath, "../log/DataImport.log")).isEmpty());
	}

	@Test
	public void hibernateCfgInImportDirWinsOverTheInstallationsOne() throws Exception {
		// The installation's config names user "nobody", so the import only succeeds if the import
		// folder's config is read.
		writeCfg(new File(v4Path + "Hibernate/hibernate.cfg.xml"), 1532, "nobody");
		String importDirPath = importDir("preferred");
		writeCfg(new File(importDirPath, "hibernate.cfg.xml"), 1532, "tedori");

		assertTrue(data(DataImport.run("", v4Path, JAR_PATH, importDirPath, File.separator, 0, 0)).containsKey("T_MONITOR"));
	}

	@Test
	public void withoutHibernateCfgTheConnectionStringIsUsed() throws Exception {
		// The bare folder has no Hibernate config, so only the connection string can lead run() to
		// the database on port 1533.
		String bare = tmp.newFolder("bare").getPath() + File.separator;

		assertTrue(data(DataImport.run("jdbc:derby://localhost:1533/" + v4Path + "RadiCSDB", bare, JAR_PATH, importDir("bare-import"), File.separator, 0, 0)).containsKey("T_MONITOR"));
	}

	@Test
	public void aServerAlreadyRunningIsUsedAndLeftRunning() throws Exception {
		String importDirPath = importDir("running");
		writeCfg(new File(importDirPath, "hibernate.cfg.xml"), 1534, "tedori");
		// The server class is loaded by reflection from a class loader over derbynet.jar.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {new File(JAR_PATH, "derbynet.jar").toURI().toURL()})) {
			Class<?> control = loader.loadClass("org.apache.derby.drda.NetworkServerControl");
			Object server = control.getConstructor(InetAddress.class, int.class).newInstance(InetAddress.getByName("localhost"), 1534);
			control.getMethod("start", PrintWriter.class).invoke(server, (Object)null);
			try {
				// Waits at most 100 × 100 ms for the server to accept connections.
				for (int tries = 0; !answers(1534); ++tries) {
					assertTrue("the test's server starts", tries < 100);
					Thread.sleep(100);
				}
				assertTrue(data(DataImport.run("", v4Path, JAR_PATH, importDirPath, File.separator, 0, 0)).containsKey("T_MONITOR"));
				// The server still answers, so run() did not stop a server that it had not
				// started.
				assertTrue(answers(1534));
			} finally {
				// Runs even when an assertion fails, which frees port 1534.
				control.getMethod("shutdown").invoke(server);
			}
		}
	}

	@Test
	public void aMissingTableThrowsAndIsNamedInTheErrorLog() throws Exception {
		// The broken installation has no T_SCREEN table.
		String brokenPath = makeInstallation("broken", "DROP TABLE T_SCREEN;\n");
		writeCfg(new File(brokenPath + "Hibernate/hibernate.cfg.xml"), 1535, "tedori");
		String importDirPath = importDir("failing");

		assertThrows(Exception.class, () -> DataImport.run("", brokenPath, JAR_PATH, importDirPath, File.separator, 0, 0));
		// Even though run() throws, the error log beside the import folder names the missing
		// table.
		assertTrue(Files.readString(Path.of(importDirPath, "../log/DataImportError.log")).contains("T_SCREEN"));
	}

	@Test
	public void helpers() throws Exception {
		File cfg = tmp.newFile("hibernate.cfg.xml");
		writeCfg(cfg, 1527, "tedori");
		byte[] bytes = DataImport.FileToBinary(cfg);
		assertArrayEquals(Files.readAllBytes(cfg.toPath()), bytes);
		// A null file gives null rather than throwing.
		assertNull(DataImport.FileToBinary(null));
		assertEquals("tedori", XPathFactory.newInstance().newXPath().evaluate(
				"/hibernate-configuration/session-factory/property[@name='connection.username']/text()", DataImport.BinaryToXml(bytes, false)));
		assertNull(DataImport.BinaryToXml(null, false));

		File log = tmp.newFile("helpers.log");
		// The log file already has a line, so the next assertions show that WriteLog appends
		// rather than overwrites.
		Files.writeString(log.toPath(), "earlier\n");
		DataImport.WriteLog("message", log);
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(2, lines.size());
		// Only the end of the line is checked, so text before the message is allowed.
		assertTrue(lines.get(1).endsWith("message"));
		File missing = new File(tmp.getRoot(), "missing.log");
		DataImport.WriteLog("message", missing);
		// WriteLog does not create a log file that is missing.
		assertFalse(missing.exists());

		// The text holds the exception's class name and message as printed in a stack trace.
		assertTrue(DataImport.GetStringStackTrace(new IllegalStateException("boom")).contains("java.lang.IllegalStateException: boom"));
	}
}
