// Stands in for Instapaper's simple API at its fixed https host, as com.handmark.instapaper uses it:
//   GET /api/authenticate  username, password               200, or 403 for a wrong name or password
//   GET /api/add           username, password, url[, title, selection]
//                          201 (the url kept for the account), 400 without a url, 403 as above
// Its accounts are those of data/instapaper.txt; the answer's body is its status code. The app
// reaches it through the JVM's proxy setting (TestApp.route, set by the tests and the launcher): a
// CONNECT proxy on 127.0.0.1:18476 tunnels www.instapaper.com to an HTTPS server on 127.0.0.1:18477
// whose certificate (instapaper.p12) names the host; only the tests' JVM trusts it (truststore.p12).
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class InstapaperServer
{
	static final String TAG = "InstapaperServer";

	public static final int PROXY_PORT = 18476;
	public static final int PORT = 18477;
	public static final String HOST = "www.instapaper.com";

	private static InstapaperServer sInstance = null;

	private final Map<String, String> mPasswords = new HashMap<String, String>();	// account -> password
	private final Map<String, List<String>> mUrls = new HashMap<String, List<String>>();	// account -> urls sent

	private HttpsServer mHttps;
	private ServerSocket mProxy;
	private ExecutorService mExecutor;

	private InstapaperServer(File dir) throws IOException
	{
		for (String line : Files.readAllLines(new File(dir, "data/instapaper.txt").toPath(), StandardCharsets.UTF_8))
		{
			String[] f = line.split("\t");
			if (f[0].equals("account"))
				mPasswords.put(f[1], f.length > 2 ? f[2] : "");
		}
	}

	/** Starts the server and its proxy; does nothing when they run already. */
	public static synchronized void start()
	{
		if (sInstance != null)
			return;
		try
		{
			InstapaperServer s = new InstapaperServer(ContentServer.findDir());
			s.open(ContentServer.findDir());
			sInstance = s;
		} catch (Exception e)
		{
			throw new IllegalStateException("instapaper server could not start", e);
		}
	}

	/** The urls sent to an account, in the order they came. */
	public static List<String> urls(String account)
	{
		if (sInstance == null)
			throw new IllegalStateException("instapaper server is not running");
		synchronized (sInstance)
		{
			return new ArrayList<String>(sInstance.mUrls.getOrDefault(account, new ArrayList<String>()));
		}
	}

	public static void main(String[] args) throws Exception
	{
		start();
		System.out.println("instapaper replacement: https proxy on 127.0.0.1:" + PROXY_PORT + " (stop with Ctrl-C)");
		Thread.currentThread().join();
	}

	// ----------------------------------------------------------------------

	private void open(File dir) throws Exception
	{
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		});
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "instapaper.p12")))
		{
			ks.load(in, ContentServer.STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, ContentServer.STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mHttps.createContext("/", this::serve);
		mHttps.setExecutor(mExecutor);
		mHttps.start();

		mProxy = new ServerSocket(PROXY_PORT, 50, InetAddress.getByName("127.0.0.1"));
		mExecutor.execute(() -> {
			while (!mProxy.isClosed())
			{
				try
				{
					Socket client = mProxy.accept();
					mExecutor.execute(() -> tunnel(client));
				} catch (IOException e)
				{
					// closed
				}
			}
		});
	}

	/** CONNECT www.instapaper.com:443: the bytes go both ways to the HTTPS server. */
	private void tunnel(Socket client)
	{
		try (Socket c = client)
		{
			StringBuilder head = new StringBuilder();
			InputStream in = c.getInputStream();
			for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1; )
				head.append((char) b);
			if (!head.toString().startsWith("CONNECT " + HOST + ":443 "))
			{
				c.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			try (Socket server = new Socket("127.0.0.1", PORT))
			{
				c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				c.getOutputStream().flush();
				mExecutor.execute(() -> pipe(server, c));
				pipe(c, server);
			}
		} catch (IOException e)
		{
			// the client went away
		}
	}

	private static void pipe(Socket from, Socket to)
	{
		try
		{
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e)
		{
			// either side closed
		}
	}

	// ----------------------------------------------------------------------

	private void serve(HttpExchange ex) throws IOException
	{
		ContentServer.Params p = new ContentServer.Params();
		p.parse(ex.getRequestURI().getRawQuery());
		String path = ex.getRequestURI().getPath();
		int status;
		synchronized (this)
		{
			String account = p.get("username");
			boolean known = mPasswords.containsKey(account) && mPasswords.get(account).equals(p.get("password"));
			if (!path.equals("/api/authenticate") && !path.equals("/api/add"))
				status = 404;
			else if (!known)
				status = 403;
			else if (path.equals("/api/authenticate"))
				status = 200;
			else if (p.get("url").length() == 0)
				status = 400;
			else
			{
				mUrls.computeIfAbsent(account, a -> new ArrayList<String>()).add(p.get("url"));
				status = 201;
			}
		}
		byte[] body = String.valueOf(status).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}
}
