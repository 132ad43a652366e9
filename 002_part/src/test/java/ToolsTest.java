/*
 * Runs four command-line tools, ResetPassword, AutoBackUpTool, ReportCompanyIP and UpgradeManager,
 * the way their users start them, and checks what each one changes or sends. A StubServer started
 * once for the class takes each tool's outbound HTTP and HTTPS through proxy system properties and
 * records the calls. java() starts a tool in a separate JVM with those properties and a trust
 * store for the HTTPS certificate. Tools that never exit are polled with waitFor and destroyed.
 * ResetPassword and AutoBackUpTool's argument check run in this JVM, with System.out captured.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StubServer;

/** The four command-line tools, run as their users run them. */
public class ToolsTest {
	/**
	 * Shared by every test in the class and started once in startStandIns, because the tools' JVMs
	 * are pointed at its ports.
	 */
	static StubServer stubs;
	static int stubPort;
	static int tlsPort;
	/**
	 * startTls creates the certificate in this store if it is missing, and java() passes the same
	 * store to each tool as its trust store.
	 */
	static File tlsStore = new File("target/tls.p12");

	@BeforeClass
	public static void startStandIns() throws Exception {
		stubs = new StubServer(0);
		stubPort = stubs.start();
		tlsPort = stubs.startTls(0, tlsStore);
	}

	/** Runs a tool's main in its own JVM, as its user does; answers the process. */
	static Process java(File dir, String input, String... args) throws Exception {
		// Caller args come after -cp, so they can add JVM options before the main class name, as
		// the UpgradeManager test does.
		List<String> command = new java.util.ArrayList<String>(Arrays.asList("java", "-Dhttp.proxyHost=localhost",
				"-Dhttp.proxyPort=" + stubPort, "-Dhttps.proxyHost=localhost", "-Dhttps.proxyPort=" + tlsPort,
				"-Djavax.net.ssl.trustStore=" + tlsStore.getAbsolutePath(), "-Djavax.net.ssl.trustStorePassword=stubs-tls", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		// The ../stubs directory goes first on PATH, so commands that a tool starts are looked up
		// there before the system ones.
		builder.environment().put("PATH", new File("../stubs").getCanonicalPath() + File.pathSeparator + System.getenv("PATH"));
		Process p = builder.start();
		// Input is written and stdin closed at once, so a tool that reads stdin gets this text and
		// then end of input.
		p.getOutputStream().write(input.getBytes("UTF-8"));
		p.getOutputStream().close();
		return p;
	}

	/**
	 * Blocks until the process closes its output, which usually means it has exited; stderr is
	 * merged in by java().
	 */
	static String output(Process p) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = p.getInputStream().read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	static String captured(Runnable run) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Restoring System.out in finally keeps later output visible even if run throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			run.run();
		} finally {
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	static boolean waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Polls every 100 ms up to 300 times, about 30 seconds; the final call lets a condition
		// that became true during the last sleep still count.
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(100);
		}
		return done.call();
	}

	@Test
	public void resetPasswordSetsAdminsPasswordOnlyWithTheRightDatabasePassword() throws Exception {
		// A database named with the current time gives each run an empty schema of its own.
		String db = "toolstest" + System.currentTimeMillis();
		try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/?useUnicode=true&characterEncoding=utf-8", "crm", "crm")) {
			c.createStatement().execute("CREATE DATABASE " + db);
			c.setCatalog(db);
			// The script is split at semicolons that end a line, and blank pieces are skipped, so
			// each statement runs alone.
			for (String sql : new String(Files.readAllBytes(new File("../001_com/src/main/webapp/sql/createTable.sql").toPath()), "UTF-8")
					.split(";\\s*\\n")) {
				if (sql.trim().length() > 0) {
					c.createStatement().execute(sql);
				}
			}
			c.createStatement().execute("INSERT INTO T_User_Info (UserId, CompanyId, Pwd) VALUES ('admin', 1, 'old')");
			String url = "jdbc:mysql://localhost:3306/" + db;
			// The wrong database password must leave the stored password as it was.
			ResetPassword.main(new String[] {"crm", "wrong", url});
			ResultSet rs = c.createStatement().executeQuery("SELECT Pwd FROM T_User_Info WHERE UserId = 'admin'");
			rs.next();
			assertEquals("old", rs.getString(1));
			String printed = captured(() -> ResetPassword.main(new String[] {"crm", "crm", url}));
			assertTrue(printed, printed.contains("12345"));
			rs = c.createStatement().executeQuery("SELECT Pwd FROM T_User_Info WHERE UserId = 'admin'");
			rs.next();
			// With the right password the tool prints the new password and stores its MD5 hex
			// digest.
			assertEquals(org.apache.commons.codec.digest.DigestUtils.md5Hex("12345"), rs.getString(1));
		}
	}

	@Test
	public void autoBackUpRunsTheScriptThroughCmd() throws Exception {
		// Without arguments the tool prints its prompt for the script name.
		assertTrue(captured(() -> AutoBackUpTool.main(new String[0])).contains("请设置需要执行的BAT文件名"));
		File dir = Files.createTempDirectory("backup").toFile();
		File script = new File(dir, "backup.sh");
		Files.write(script.toPath(), "echo done > backup.out\n".getBytes());
		// The tool keeps running, so the test waits for the script's output file and then destroys
		// the process.
		Process p = java(dir, "", "AutoBackUpTool", script.getName());
		try {
			assertTrue(waitFor(() -> new File(dir, "backup.out").isFile()));
		} finally {
			p.destroy();
		}
	}

	@Test
	public void reportCompanyIpReportsTheIdToTheHeartbeatServer() throws Exception {
		File dir = Files.createTempDirectory("report").toFile();
		Process p = java(dir, "", "ReportCompanyIP", "42");
		try {
			// calls() answers "path?query" lines, so the id must arrive as exactly /ip?id=42.
			assertTrue(waitFor(() -> stubs.calls("ip.heartbeat.example").contains("/ip?id=42")));
		} finally {
			p.destroy();
		}
		// With no argument and only an empty line on stdin, the tool reports a bad company id;
		// output() waits until it exits.
		Process prompt = java(dir, "\n", "ReportCompanyIP");
		assertTrue(output(prompt).contains("公司ID设置错误"));
	}

	@Test
	public void upgradeManagerReplacesChangedAndMissingFilesAndDropsExtraJars() throws Exception {
		File base = Files.createTempDirectory("upgrade").toFile();
		File served = new File(base, "served");
		File work = new File(base, "work");
		// The tool resolves this private folder name against its working directory, which java()
		// sets to work, so the test builds the same path.
		java.lang.reflect.Field folder = UpgradeManager.class.getDeclaredField("UPGRADE_LOCAL_BASE_FOLDER");
		folder.setAccessible(true);
		File app = new File(work, (String) folder.get(null)).getCanonicalFile();
		// Served and local copies differ by design: index.jsp changed, keep.jar the same, new.jar
		// only served, extra.jar only local.
		new File(served, "WEB-INF/lib").mkdirs();
		new File(app, "WEB-INF/lib").mkdirs();
		work.mkdirs();
		Files.write(new File(served, "index.jsp").toPath(), "new page".getBytes());
		Files.write(new File(served, "WEB-INF/lib/keep.jar").toPath(), "jar".getBytes());
		Files.write(new File(served, "WEB-INF/lib/new.jar").toPath(), "new jar".getBytes());
		Files.write(new File(app, "index.jsp").toPath(), "old page".getBytes());
		Files.write(new File(app, "WEB-INF/lib/keep.jar").toPath(), "jar".getBytes());
		Files.write(new File(app, "WEB-INF/lib/extra.jar").toPath(), "extra".getBytes());
		// Read by StubServer's update server, which runs in this JVM, to list and serve files from
		// this folder.
		System.setProperty("stubs.upgradeFolder", served.getPath());

		// over HTTPS only: a plain HTTP request would go to a proxy port where nothing listens
		String out = output(java(work, "", "-Dhttp.proxyPort=1", "UpgradeManager"));
		// The tool's output is the failure message, to show what it did.
		assertEquals(out, "new page", new String(Files.readAllBytes(new File(app, "index.jsp").toPath())));
		assertEquals("new jar", new String(Files.readAllBytes(new File(app, "WEB-INF/lib/new.jar").toPath())));
		assertTrue(new File(app, "WEB-INF/lib/keep.jar").isFile());
		assertFalse(new File(app, "WEB-INF/lib/extra.jar").exists());
		// An unchanged file is not mentioned in the output.
		assertFalse(out.contains("keep.jar"));
	}

	@Test
	public void upgradeLinesAreParsedAndKeptInsideTheAppFolder() throws Exception {
		UpgradeManager manager = new UpgradeManager();
		Method parseLine = UpgradeManager.class.getDeclaredMethod("parseLine", String.class);
		parseLine.setAccessible(true);
		// A line with an empty checksum or an empty path parses to null.
		assertNull(parseLine.invoke(manager, "|a.txt"));
		assertNull(parseLine.invoke(manager, "abc|"));
		Method inside = UpgradeManager.class.getDeclaredMethod("isInsideFolder", File.class, File.class);
		inside.setAccessible(true);
		File base = new File("target/app");
		assertTrue((Boolean) inside.invoke(manager, base, new File(base, "WEB-INF/web.xml")));
		// A path that climbs out of the base with ".." is not inside the folder.
		assertFalse((Boolean) inside.invoke(manager, base, new File(base, "../outside.txt")));
	}
}
