package bbsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Shitaraba BBS server, for running and testing the app on this machine.
 * It serves, in EUC-JP, from plain UTF-8 text files under the folder given on its command line:
 *   FOLDER/CATEGORY/BOARD/THREAD.txt  first line the thread title, then one response a line:
 *                                     name<>mail<>date<>message<>id (name and message as HTML)
 *   GET /bbs/rawmode.cgi/CATEGORY/BOARD/THREAD/[N-]  the responses (from N on), numbered:
 *                                     num<>name<>mail<>date<>message<>title<>id
 *   GET /CATEGORY/BOARD/subject.txt  THREAD.cgi,TITLE(COUNT) a line, newest thread first
 * Files are read at each request, so a line appended to a thread file is a new response.
 * Run: java stubs/bbsstub/BbsServer.java FOLDER [PORT]   (port 8080 by default)
 */
public class BbsServer {
	static final Charset EUC_JP = Charset.forName("EUC-JP");
	static final Pattern RAW = Pattern.compile("/bbs/rawmode\\.cgi/(\\w+)/(\\d+)/(\\d+)/(?:(\\d+)-)?");
	static final Pattern SUBJECT = Pattern.compile("/(\\w+)/(\\d+)/subject\\.txt");

	private final HttpServer server;
	private final File folder;

	public BbsServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher raw = RAW.matcher(path);
		Matcher subject = SUBJECT.matcher(path);
		StringBuilder body = new StringBuilder();
		int status = 200;
		if (raw.matches() && file(raw.group(1), raw.group(2), raw.group(3)).isFile()) {
			List<String> lines = lines(file(raw.group(1), raw.group(2), raw.group(3)));
			int from = raw.group(4) == null ? 1 : Integer.parseInt(raw.group(4));
			for (int num = Math.max(from, 1); num < lines.size(); num++) {
				String[] f = lines.get(num).split("<>", -1);
				body.append(num).append("<>").append(f[0]).append("<>").append(f[1]).append("<>").append(f[2])
						.append("<>").append(f[3]).append("<>").append(num == 1 ? lines.get(0) : "")
						.append("<>").append(f.length > 4 ? f[4] : "").append('\n');
			}
		} else if (subject.matches() && file(subject.group(1), subject.group(2), "").getParentFile().isDirectory()) {
			File[] threads = file(subject.group(1), subject.group(2), "").getParentFile().listFiles();
			Arrays.sort(threads, (a, b) -> b.getName().compareTo(a.getName()));
			for (File thread : threads) {
				List<String> lines = lines(thread);
				body.append(thread.getName().replace(".txt", ".cgi,")).append(lines.get(0))
						.append('(').append(lines.size() - 1).append(")\n");
			}
		} else {
			status = 404;
		}
		byte[] bytes = body.toString().getBytes(EUC_JP);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=EUC-JP");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private File file(String category, String board, String thread) {
		return new File(folder, category + "/" + board + "/" + thread + ".txt");
	}

	private static List<String> lines(File file) throws IOException {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		BbsServer server = new BbsServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("BBS stand-in on http://127.0.0.1:" + server.getPort()
				+ "/ ; give the app http://127.0.0.1:" + server.getPort() + "/bbs/read.cgi/CATEGORY/BOARD/THREAD/");
	}
}
