package com.velsafen.tafsir_quran_karim;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** A small HTTP server on this machine's loopback address for the tests that go to the network. */
final class TestServer implements AutoCloseable
{
	private final HttpServer server;

	TestServer() throws Exception
	{
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
	}

	/** Serves body at path, in chunks of chunkBytes with pauseMillis between them (0: at once). */
	TestServer serve(String path, String contentType, byte[] body, int chunkBytes, long pauseMillis)
	{
		server.createContext(path, exchange ->
		{
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// The full length is sent up front; the chunks only pace the writes.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				for (int offset = 0; offset < body.length; offset += chunkBytes)
				{
					out.write(body, offset, Math.min(chunkBytes, body.length - offset));
					out.flush();
					// The pause follows every chunk, the last one included. A pause of 0 means
					// none.
					Thread.sleep(pauseMillis);
				}
			}
			catch (Exception e)
			{
				// A failed write or an interrupted sleep ends the exchange.
				exchange.close();
			}
		});
		return this;
	}

	TestServer serve(String path, String contentType, byte[] body)
	{
		// The whole body in one chunk, at least 1 byte so the offset always moves.
		return serve(path, contentType, body, Math.max(body.length, 1), 0);
	}

	String url(String path)
	{
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
