// The plumbing the replacement servers in this folder share: one server's daemon threads and its
// listeners on 127.0.0.1 (HTTP, HTTPS with a key store beside this file, and a CONNECT proxy that
// tunnels fixed https hosts to its HTTPS server), closed together; and the writing of an answer.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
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
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Serving
{
	private final ExecutorService mExecutor;
	private final List<HttpServer> mServers = new ArrayList<HttpServer>();
	private ServerSocket mProxy;

	/** The server's threads: daemons with its name. */
	Serving(String name)
	{
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		});
	}

	/** Serves HTTP on 127.0.0.1:port. */
	void http(int port, HttpHandler handler) throws IOException
	{
		serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), handler);
	}

	/** Serves HTTPS on 127.0.0.1:port with the certificate of a key store (ContentServer.STORE_PASSWORD). */
	void https(int port, File keyStore, HttpHandler handler) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore))
		{
			ks.load(in, ContentServer.STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, ContentServer.STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		serve(https, handler);
	}

	private void serve(HttpServer server, HttpHandler handler)
	{
		server.createContext("/", handler);
		server.setExecutor(mExecutor);
		server.start();
		mServers.add(server);
	}

	/**
	 * An HTTP proxy on 127.0.0.1:proxyPort taking only CONNECT to the hosts ("host:443"): the bytes
	 * go both ways to 127.0.0.1:port. Any other request gets 502.
	 */
	void tunnel(int proxyPort, int port, String... hosts) throws IOException
	{
		mProxy = new ServerSocket(proxyPort, 50, InetAddress.getByName("127.0.0.1"));
		mExecutor.execute(() -> {
			while (!mProxy.isClosed())
			{
				try
				{
					Socket client = mProxy.accept();
					mExecutor.execute(() -> tunnel(client, port, List.of(hosts)));
				} catch (IOException e)
				{
					// closed
				}
			}
		});
	}

	private void tunnel(Socket client, int port, List<String> hosts)
	{
		try (Socket c = client)
		{
			StringBuilder head = new StringBuilder();
			InputStream in = c.getInputStream();
			for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1; )
				head.append((char) b);
			String[] first = head.toString().split("\r\n")[0].split(" ");
			if (first.length < 2 || !first[0].equals("CONNECT") || !hosts.contains(first[1]))
			{
				c.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			try (Socket server = new Socket("127.0.0.1", port))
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

	void close()
	{
		for (HttpServer s : mServers)
			s.stop(0);
		try
		{
			if (mProxy != null)
				mProxy.close();
		} catch (IOException e)
		{
			// closed already
		}
		mExecutor.shutdownNow();
	}

	// ----------------------------------------------------------------------

	static void send(HttpExchange ex, int status, String type, String body) throws IOException
	{
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8), false);
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		send(ex, status, type, body, false);
	}

	/** An empty body goes as none; gzip compresses it (Content-Encoding gzip). */
	static void send(HttpExchange ex, int status, String type, byte[] body, boolean gzip) throws IOException
	{
		if (gzip)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bos))
			{
				gz.write(body);
			}
			body = bos.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}
}
