/*
 * Relays one live ASF stream over HTTP on port 47711: a POST connection supplies the stream and
 * any other request becomes a viewer. Each accepted socket gets its own thread in handle(); push()
 * reads the ASF header, publishes it in header, and writes every data packet to each viewer as a
 * $D frame, while view() answers a viewer with the header as a $H frame and adds it to viewers.
 * header and viewers are touched only under the viewers lock, so a viewer never gets data before
 * its header, and without a running push viewers get 503. sockets tracks every open connection so
 * kill() can close them all.
 */
package net.dorlelio.android.pecaenc.service;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MMS over HTTP (MS-WMSP) のサーバー
 * エンコーダーがPOSTしたASFストリームを、GETした視聴者に$H(ヘッダ)と$D(データパケット)で配信する
 */
public class MMServer {
	static final String LOG_TAG = "PecaEncMMServer";
	public static final int PORT = 47711;
	// ASF File Properties Object
	private static final byte[] FILE_PROPERTIES = guid(0x8CABDCA1, 0xA947, 0x11CF, 0x8EE400C00C205365L);
	// ASF Simple Index Object (配信終了時にデータパケットの後に付く)
	private static final byte[] SIMPLE_INDEX = guid(0x33000890, 0xE5B1, 0x11CF, 0x89F400A0C90349CBL);

	private ServerSocket serverSocket = null;
	// 待ち受けスレッド
	private Thread acceptThread = null;
	// 開いている全接続
	private final List<Socket> sockets = new ArrayList<Socket>();
	// 視聴者の接続
	private final List<Socket> viewers = new ArrayList<Socket>();
	// 配信中のASFヘッダ(Header ObjectとData Objectの先頭50バイト)、配信していなければnull
	private byte[] header = null;

	/**
	 * ポート47711で待ち受けを開始する
	 */
	public void start() {
		try {
			serverSocket = new ServerSocket();
			// Set before bind so the port can be bound again right after an earlier server on it
			// was closed.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(PORT));
		} catch (IOException e) {
			Log.e(LOG_TAG, "listen error " + e.getMessage());
			// On a bind failure no accept thread is started, so nothing listens.
			return;
		}
		acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// Blocks until a client connects; kill() closing serverSocket makes this
						// throw and ends the loop.
						final Socket socket = serverSocket.accept();
						synchronized (sockets) {
							sockets.add(socket);
						}
						new Thread(new Runnable() {
							@Override
							public void run() {
								handle(socket);
							}
						}).start();
					}
				} catch (IOException e) {
					Log.i(LOG_TAG, "server end " + e.getMessage());
				}
			}
		});
		acceptThread.start();
	}

	/**
	 * 待ち受けと全ての接続を閉じる
	 * (accept中のソケットはそのスレッドが抜けるまでポートを離さないので、終わるのを待つ)
	 */
	public void kill() {
		close(serverSocket);
		if (acceptThread != null) {
			try {
				acceptThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized (sockets) {
			for (Socket socket : sockets) {
				// Closing the pusher's socket makes its blocked read fail, so push() drops all
				// viewers and its thread ends.
				close(socket);
			}
			sockets.clear();
		}
	}

	private void handle(Socket socket) {
		boolean viewer = false;
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String request = readLine(in);
			boolean chunked = false;
			// Headers are read up to the blank line; only Transfer-Encoding: chunked is looked at,
			// matched case-insensitively against the whole line.
			for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
				chunked |= line.toLowerCase().matches("transfer-encoding:\\s*chunked");
			}
			Log.i(LOG_TAG, "request " + request);
			// A connection closed before any request line is just dropped.
			if (request == null) {
				return;
			}
			if (request.startsWith("POST")) {
				// push() returns at the Simple Index Object or end of stream, and only then is the
				// sender answered with an empty 200.
				push(chunked ? new ChunkedInputStream(in) : in);
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
			} else {
				// A viewer's socket now belongs to the viewers list and must stay open; push()
				// drops it when the stream ends or a write fails.
				viewer = view(socket);
			}
		} catch (IOException e) {
			Log.i(LOG_TAG, "connection end " + e.getMessage());
		} finally {
			if (!viewer) {
				// Every other connection, including a refused viewer and a finished pusher, is
				// closed here.
				drop(socket);
			}
		}
	}

	/**
	 * 接続を閉じて、開いている接続から除く
	 */
	private void drop(Socket socket) {
		close(socket);
		synchronized (sockets) {
			sockets.remove(socket);
		}
	}

	/**
	 * エンコーダーからのASFストリームを視聴者に中継する
	 */
	private void push(InputStream body) throws IOException {
		DataInputStream in = new DataInputStream(body);
		byte[] object = new byte[24];
		in.readFully(object);
		// The Header Object's size is in bytes 16 to 23 of its 24-byte object header, and the
		// first 50 bytes of the Data Object follow it; a size of 5000 gives a 5050-byte array, of
		// which 5026 bytes are still read.
		byte[] asfHeader = Arrays.copyOf(object, (int) le(object, 16, 8) + 50);
		in.readFully(asfHeader, 24, asfHeader.length - 24);
		// Every data packet has the File Properties packet size, so each readFully takes exactly
		// one packet.
		byte[] packet = new byte[packetSize(asfHeader)];
		synchronized (viewers) {
			// Published only when complete, so a viewer arriving now gets the whole header.
			header = asfHeader;
		}
		try {
			// sequence counts packets from 0 and becomes each $D frame's LocationId.
			for (int sequence = 0; ; sequence++) {
				in.readFully(packet);
				// A packet-sized read that starts with the Simple Index GUID marks the end of the
				// data packets.
				if (Arrays.equals(Arrays.copyOf(packet, 16), SIMPLE_INDEX)) {
					break;
				}
				synchronized (viewers) {
					// Walks backwards so removing a failed viewer does not skip the next one;
					// drop() takes the sockets lock inside this one, and no code takes the two in
					// the other order.
					for (int i = viewers.size() - 1; i >= 0; i--) {
						try {
							writeChunk(viewers.get(i).getOutputStream(), 'D', sequence, packet);
						} catch (IOException e) {
							drop(viewers.remove(i));
						}
					}
				}
			}
		} catch (EOFException e) {
			// End of stream is the normal end of a push; any other IOException reaches handle()
			// after the finally block.
			Log.i(LOG_TAG, "push end");
		} finally {
			// 配信が終わったら視聴者の接続も終える
			synchronized (viewers) {
				// With header null, new viewers get 503 until the next POST.
				header = null;
				for (Socket viewer : viewers) {
					drop(viewer);
				}
				viewers.clear();
			}
		}
	}

	/**
	 * 視聴者にヘッダを送り、以後のデータパケットの送り先に加える
	 * @return 視聴者に加えた場合にtrue
	 */
	private boolean view(Socket socket) throws IOException {
		OutputStream out = socket.getOutputStream();
		// Writing the header and adding the socket under the lock keeps any $D frame from reaching
		// this viewer first.
		synchronized (viewers) {
			if (header == null) {
				// Returning false lets handle() close the refused connection.
				out.write("HTTP/1.0 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
				return false;
			}
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/x-mms-framed\r\n"
					+ "Pragma: no-cache\r\nConnection: close\r\n\r\n").getBytes());
			writeChunk(out, 'H', 0, header);
			viewers.add(socket);
			return true;
		}
	}

	/**
	 * MS-WMSPのフレーム: '$', 種別, 長さ, LocationId, Incarnation, AFFlags, 長さ, データ
	 */
	private static void writeChunk(OutputStream out, char type, int location, byte[] data) throws IOException {
		// length counts the 8 bytes from LocationId to AFFlags plus the data; a 100-byte packet
		// with sequence 3 gives $, D, 6C 00, 03 00 00 00, 00, 00, 6C 00, then the data.
		int length = data.length + 8;
		out.write(new byte[] { '$', (byte) type, (byte) length, (byte) (length >> 8),
				(byte) location, (byte) (location >> 8), (byte) (location >> 16), (byte) (location >> 24),
				0, (byte) (type == 'H' ? 0x0C : 0), (byte) length, (byte) (length >> 8) });
		out.write(data);
		out.flush();
	}

	/**
	 * File Properties ObjectのMinimum Data Packet Size
	 */
	static int packetSize(byte[] asfHeader) throws IOException {
		// Header Objectの30バイトの後にヘッダオブジェクトが並ぶ
		for (int i = 30; i + 100 <= asfHeader.length; i += (int) le(asfHeader, i + 16, 8)) {
			// Each header object is a 16-byte GUID and an 8-byte little-endian size, so adding the
			// size steps to the next; the 100-byte bound keeps the field at offsets 92 to 95
			// inside the array.
			if (Arrays.equals(Arrays.copyOfRange(asfHeader, i, i + 16), FILE_PROPERTIES)) {
				return (int) le(asfHeader, i + 92, 4);
			}
		}
		// Without a File Properties Object the push ends with this IOException, which handle()
		// logs.
		throw new IOException("no file properties object");
	}

	private static long le(byte[] b, int offset, int length) {
		long value = 0;
		for (int i = length - 1; i >= 0; i--) {
			// Builds from the last byte down, so bytes 34 12 with length 2 give 0x1234.
			value = (value << 8) | (b[offset + i] & 0xff);
		}
		return value;
	}

	/**
	 * GUIDのバイト列(先頭3つはリトルエンディアン)
	 */
	private static byte[] guid(int d1, int d2, int d3, long d4) {
		byte[] b = new byte[16];
		// guid(0x11223344, 0x5566, 0x7788, 0x99AABBCCDDEEFF00L) gives 44 33 22 11 66 55 88 77 99
		// AA BB CC DD EE FF 00.
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) (d1 >> (8 * i));
		}
		for (int i = 0; i < 2; i++) {
			b[4 + i] = (byte) (d2 >> (8 * i));
			b[6 + i] = (byte) (d3 >> (8 * i));
		}
		for (int i = 0; i < 8; i++) {
			b[8 + i] = (byte) (d4 >> (8 * (7 - i)));
		}
		return b;
	}

	/**
	 * Reads bytes up to LF and drops CR; a blank line gives an empty string but a stream already
	 * at its end gives null, which the header loop and ChunkedInputStream tell apart.
	 */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				return line.size() > 0 ? line.toString() : null;
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString();
	}

	private static void close(java.io.Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Transfer-Encoding: chunked の本文
	 */
	static class ChunkedInputStream extends InputStream {
		private InputStream in;
		/**
		 * Bytes left in the current chunk: 0 means a size line comes next, and -1 means the
		 * zero-size chunk or the end of the stream was reached.
		 */
		private int left = 0;

		ChunkedInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			if (left == 0) {
				String line = readLine(in);
				// 前のチャンクの後のCRLF
				if (line != null && line.length() == 0) {
					line = readLine(in);
				}
				// The size is hex and anything after ; is ignored, so 1a;x=y gives 26 bytes; a
				// missing size line ends the body.
				left = line == null ? -1 : Integer.parseInt(line.split(";")[0].trim(), 16);
				if (left == 0) {
					left = -1;
				}
			}
			if (left < 0) {
				return -1;
			}
			left--;
			// Only single-byte read is overridden, so bulk reads such as readFully go through here
			// one byte at a time via InputStream's default read(byte[], int, int).
			return in.read();
		}
	}
}
