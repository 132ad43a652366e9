/*
 * Starts, once per JVM, everything the web tests talk to: a StubServer that acts as the HTTP proxy
 * for the app's outgoing calls, a GreenMail SMTP server, and Jetty serving a copy of
 * src/main/webapp, and then posts /setup/database to create a database for this run. The order
 * matters: the proxy properties are set before Jetty starts, so outbound requests from the
 * in-process app reach the stubs. The files are copied before the context points at them, and
 * setup runs only once url is known. Tests reach these pieces through get(), url, stubs, mail and
 * db().
 */
package com.evberel;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;

import stubs.StubServer;

import com.icegreen.greenmail.util.GreenMail;
import java.sql.DriverManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The app as the tests see it, started once per test run: the stand-in server, the web app in
 * Jetty from a copy of src/main/webapp under target/, and a fresh database made by /setup.
 */
public class WebApp {
	public static final String DB_USER = "crm";
	public static final String DB_PASSWORD = "crm";
	public static final String ADMIN = "admin";
	public static final String ADMIN_PASSWORD = "admin123";

	private static WebApp instance;

	public final String url;
	/**
	 * The start time in milliseconds gives each run a database name that differs from earlier
	 * runs.
	 */
	public final String dbName = "crmtest" + System.currentTimeMillis();
	public final StubServer stubs;
	public final GreenMail mail;
	public final int smtpPort;
	public final File webappDir = new File("target/testapp");

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized WebApp get() throws Exception {
		if (instance == null) {
			instance = new WebApp();
		}
		return instance;
	}

	private WebApp() throws Exception {
		// /setup/database writes the test database's settings over target/classes/dbsetting.properties;
		// they are put back when the run ends, so that a later start does not use the test database
		final java.nio.file.Path settings = new File("target/classes/dbsetting.properties").toPath();
		// Read before setup overwrites the file and held in memory for the shutdown hook; a failed
		// write in the hook is only printed.
		final byte[] kept = Files.readAllBytes(settings);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				Files.write(settings, kept);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}));
		// Port 0 lets the server take any free port; start answers the port it got.
		stubs = new StubServer(0, "sms:sms");
		int stubPort = stubs.start();
		smtpPort = freePort();
		mail = StubServer.startMail(smtpPort);
		// Plain HTTP from this JVM goes through the stub port, except requests to the app itself
		// on localhost.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(stubPort));
		System.setProperty("http.nonProxyHosts", "localhost|127.0.0.1");

		copy(new File("src/main/webapp").toPath(), webappDir.toPath());
		int port = freePort();
		Server server = new Server(port);
		// Adds annotation scanning before the jetty-web.xml step, so annotated classes in the
		// webapp are set up.
		Configuration.ClassList.setServerDefault(server).addBefore(
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setResourceBase(webappDir.getPath());
		// Classes on the test classpath win over copies in the webapp's own libraries.
		context.setParentLoaderPriority(true);
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
				".*/jstl-[^/]*\\.jar$|.*/apache-jsp[^/]*\\.jar$");
		server.setHandler(context);
		server.start();
		url = "http://localhost:" + port;

		// The answer is checked as text, so it must contain "error":"0" exactly as written, with
		// no spaces.
		String answer = new Browser(this).post("/setup/database", "dbIp", "localhost", "dbPort", "3306",
				"dbName", dbName, "dbUser", DB_USER, "dbPassword", DB_PASSWORD, "companyName", "测试公司",
				"userId", ADMIN, "userName", "管理员", "userPassword", ADMIN_PASSWORD, "email", "admin@example.com").body();
		if (!answer.contains("\"error\":\"0\"")) {
			throw new IllegalStateException("setup failed: " + answer);
		}
	}

	/** A connection to this run's database, for checking what the app stored. */
	public Connection db() throws Exception {
		// Opens a new connection on each call; callers close it.
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/" + dbName
				+ "?useUnicode=true&characterEncoding=utf-8", DB_USER, DB_PASSWORD);
	}

	/**
	 * Binds port 0 to learn a free port from the OS, then releases it so Jetty or GreenMail can
	 * bind it.
	 */
	private static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * preVisitDirectory creates each directory before its files are copied in; files left from an
	 * earlier run are overwritten, but files no longer in the source stay.
	 */
	private static void copy(final Path from, final Path to) throws IOException {
		Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Files.createDirectories(to.resolve(from.relativize(dir)));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.copy(file, to.resolve(from.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}
		});
		// Any setup.lock carried into the copy is removed, so each start begins without it.
		Files.deleteIfExists(to.resolve("sql/setup.lock"));
	}
}
