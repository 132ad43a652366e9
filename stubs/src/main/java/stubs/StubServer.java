package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside HTTP servers that the CRM calls: a small HTTP proxy on this machine.
 * The app's JVM points its outbound HTTP here with -Dhttp.proxyHost=localhost
 * -Dhttp.proxyPort=PORT, and each request is answered by the stand-in of its host.
 * Every request is recorded; GET http://localhost:PORT/calls?host=H lists those to host H.
 *
 * Hosts: installlog.example (the install-log server of /setup/step2); www.35dxt.com (the SMS web
 * service of sms/uniproud/SMSClient: SOAP calls whose Text element carries the request XML,
 * answered in the XML that SMSClient reads; accounts given as user:password, messages kept).
 * Business registry sites and the web search (www.sgs.gov.cn, qyxy.baic.gov.cn, gssoso.whhd.gov.cn,
 * www.92777.com, wsnj.gdgs.gov.cn, www.gzaic.gov.cn, www.baidu.com): see Registry.
 * ip.heartbeat.example (ReportCompanyIP's heartbeat: each id it is told is recorded and listed by
 * /calls?host=ip.heartbeat.example); updates.vendor.example (UpgradeManager's update server: upgrade.txt
 * lists "md5|path.txt" for every file under the folder named by -Dstubs.upgradeFolder, default
 * "upgrade", and /upgrade/PATH.txt serves that file).
 * Mail: an SMTP server (GreenMail) with the user crm@localhost, password crm.
 * HTTPS (UpgradeManager): a proxy for -Dhttps.proxyHost/-Dhttps.proxyPort that answers CONNECT, ends
 * TLS with a certificate for updates.vendor.example and hands the requests inside to the stand-ins
 * above; see startTls.
 *
 * Run: java -cp "stubs/target/classes:stubs/target/lib/*" stubs.StubServer [port [smtpPort [user:password ...]]]
 * (defaults 8090, 3025, sms:sms; HTTPS on port + 1, certificate in stubs/target/tls.p12);
 * GET http://localhost:PORT/sms lists the SMS messages kept.
 */
public class StubServer {

	/** What a stand-in answers: status, content type and body. */
	public static class Answer {
		final int status;
		final String type;
		final byte[] body;
		String cookie;

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Answer text(String text) {
			return new Answer(200, "text/plain;charset=utf-8", utf8(text));
		}
	}

	private final HttpServer server;
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private final SmsService sms;
	private final Registry registry = new Registry();

	public StubServer(int port, String... smsAccounts) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		sms = new SmsService(smsAccounts);
	}

	/** The code of the Guangzhou captcha image issued to a session cookie value. */
	public String captcha(String session) {
		return registry.captcha(session);
	}

	/** The SMS messages accepted so far, as "account|numbers|content". */
	public List<String> smsMessages() {
		return sms.messages;
	}

	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Starts the HTTPS proxy on port (0: any free port) and answers its port. The certificate is made
	 * once with the JDK's keytool in store (PKCS12, password "stubs-tls"), which is also the clients'
	 * trust store: -Djavax.net.ssl.trustStore=STORE -Djavax.net.ssl.trustStorePassword=stubs-tls.
	 */
	public int startTls(int port, java.io.File store) throws Exception {
		char[] password = "stubs-tls".toCharArray();
		if (!store.isFile()) {
			store.getAbsoluteFile().getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "stubs-tls", "-alias", "stubs",
					"-keyalg", "RSA", "-validity", "3650", "-dname", "CN=updates.vendor.example",
					"-ext", "SAN=dns:updates.vendor.example").inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
		try (java.io.InputStream in = new java.io.FileInputStream(store)) {
			keys.load(in, password);
		}
		javax.net.ssl.KeyManagerFactory factory = javax.net.ssl.KeyManagerFactory.getInstance(
				javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
		tls.init(factory.getKeyManagers(), null, null);
		java.net.ServerSocket listener = new java.net.ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					java.net.Socket client = listener.accept();
					new Thread(() -> tunnel(client, tls)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return listener.getLocalPort();
	}

	/** One CONNECT: TLS with the client, the plain requests inside passed to the HTTP stand-ins. */
	private void tunnel(java.net.Socket client, javax.net.ssl.SSLContext tls) {
		try (java.net.Socket c = client; java.net.Socket plain = new java.net.Socket("127.0.0.1", server.getAddress().getPort())) {
			java.io.InputStream in = c.getInputStream();
			for (int last = 0, b; last != 0x0d0a0d0a; last = (last << 8) | b) {
				if ((b = in.read()) < 0) {
					return;
				}
			}
			c.getOutputStream().write(utf8("HTTP/1.1 200 Connection established\r\n\r\n"));
			javax.net.ssl.SSLSocket inside = (javax.net.ssl.SSLSocket) tls.getSocketFactory().createSocket(c, "localhost",
					c.getPort(), false);
			inside.setUseClientMode(false);
			Thread back = new Thread(() -> pipe(plain, inside));
			back.start();
			pipe(inside, plain);
			back.join();
		} catch (Exception e) {
			// the client went away
		}
	}

	private static void pipe(java.net.Socket from, java.net.Socket to) {
		try {
			byte[] chunk = new byte[8192];
			for (int n; (n = from.getInputStream().read(chunk)) > 0;) {
				to.getOutputStream().write(chunk, 0, n);
			}
			to.shutdownOutput();
		} catch (Exception e) {
			// closed
		}
	}

	/** The recorded requests to one host, as "path?query" lines. */
	public List<String> calls(String host) {
		List<String> result = new ArrayList<String>();
		synchronized (calls) {
			for (String call : calls) {
				if (call.startsWith(host + " ")) {
					result.add(call.substring(host.length() + 1));
				}
			}
		}
		return result;
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "");
		byte[] request = readAll(exchange);
		String target = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
		Answer answer;
		try {
			if ((host.equals("localhost") || host.equals("127.0.0.1")) && uri.getPath().equals("/sms")) {
				answer = Answer.text(String.join("\n", smsMessages()) + "\n");
			} else if (host.equals("localhost") || host.equals("127.0.0.1")) {
				answer = Answer.text(String.join("\n", calls(query(uri).get("host"))) + "\n");
			} else {
				calls.add(host + " " + target);
				answer = registry.serves(host) ? registry.answer(host, uri, request, exchange.getRequestHeaders().getFirst("Cookie"))
						: answer(host, uri, request);
			}
		} catch (Exception e) {
			answer = new Answer(500, "text/plain", utf8(String.valueOf(e)));
		}
		exchange.getResponseHeaders().set("Content-Type", answer.type);
		if (answer.cookie != null) {
			exchange.getResponseHeaders().set("Set-Cookie", answer.cookie);
		}
		exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer.body);
		out.close();
	}

	/** The stand-in of each host. */
	Answer answer(String host, URI uri, byte[] request) {
		if (host.equals("installlog.example")) {
			return Answer.text("ok");
		}
		if (host.equals("www.35dxt.com")) {
			return sms.answer(request);
		}
		if (host.equals("ip.heartbeat.example")) {
			return Answer.text("ok " + query(uri).get("id"));
		}
		if (host.equals("updates.vendor.example")) {
			return upgrade(uri.getPath());
		}
		return new Answer(404, "text/plain", utf8("no stand-in for " + host));
	}

	/** The update server: the list of the folder's files with their MD5s, or one file. */
	private static Answer upgrade(String path) {
		java.nio.file.Path folder = java.nio.file.Paths.get(System.getProperty("stubs.upgradeFolder", "upgrade"));
		try {
			if (path.equals("/upgrade.txt")) {
				StringBuilder list = new StringBuilder();
				for (java.nio.file.Path file : java.nio.file.Files.walk(folder).filter(java.nio.file.Files::isRegularFile)
						.collect(java.util.stream.Collectors.toList())) {
					byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(java.nio.file.Files.readAllBytes(file));
					list.append(String.format("%032x", new java.math.BigInteger(1, digest))).append('|')
							.append(folder.relativize(file).toString().replace('\\', '/')).append(".txt\n");
				}
				return Answer.text(list.toString());
			}
			java.nio.file.Path file = folder.resolve(path.substring("/upgrade/".length(), path.length() - ".txt".length()));
			return new Answer(200, "application/octet-stream", java.nio.file.Files.readAllBytes(file));
		} catch (Exception e) {
			return new Answer(404, "text/plain", utf8(String.valueOf(e)));
		}
	}

	static Map<String, String> query(URI uri) {
		Map<String, String> map = new HashMap<String, String>();
		String q = uri.getRawQuery();
		if (q == null) {
			return map;
		}
		for (String pair : q.split("&")) {
			int i = pair.indexOf('=');
			try {
				map.put(i < 0 ? pair : pair.substring(0, i), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return map;
	}

	static byte[] utf8(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	private static byte[] readAll(HttpExchange exchange) throws IOException {
		java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = exchange.getRequestBody().read(chunk)) > 0) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toByteArray();
	}

	/** Starts the SMTP server that mail goes to, with the user crm@localhost / crm. */
	public static com.icegreen.greenmail.util.GreenMail startMail(int port) {
		com.icegreen.greenmail.util.GreenMail mail = new com.icegreen.greenmail.util.GreenMail(
				new com.icegreen.greenmail.util.ServerSetup(port, "127.0.0.1", "smtp"));
		mail.setUser("crm@localhost", "crm@localhost", "crm");
		mail.start();
		return mail;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		int smtpPort = args.length > 1 ? Integer.parseInt(args[1]) : 3025;
		String[] accounts = args.length > 2 ? java.util.Arrays.copyOfRange(args, 2, args.length) : new String[] {"sms:sms"};
		StubServer stubs = new StubServer(port, accounts);
		stubs.start();
		try {
			stubs.startTls(port + 1, new java.io.File("stubs/target/tls.p12"));
		} catch (Exception e) {
			throw new IOException(e);
		}
		startMail(smtpPort);
		System.out.println("stand-ins listening on localhost:" + port + ", HTTPS on localhost:" + (port + 1)
				+ ", SMTP on localhost:" + smtpPort);
	}
}
