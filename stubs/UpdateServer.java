// Заменитель сервера обновлений продукта (он не входит в проект): раздает файлы папки
// по GET и HEAD и отвечает на check.php?ver=<файл>@<md5> строкой YES или NO.
// Запуск: java stubs/UpdateServer.java <папка> <порт>, слушает 127.0.0.1.

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {
	static File folder;

	public static void main(String[] args) throws IOException {
		folder = new File(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", UpdateServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Сервер обновлений: http://127.0.0.1:" + args[1] + "/ папка " + folder.getAbsolutePath());
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] body;
		if (path.equals("check.php")) {
			// ver=<имя файла>@<md5 файла пользователя>
			String ver = exchange.getRequestURI().getQuery().substring("ver=".length());
			int at = ver.lastIndexOf('@');
			File file = new File(folder, ver.substring(0, at));
			body = (file.isFile() && md5(file).equals(ver.substring(at + 1)) ? "YES" : "NO").getBytes();
		} else if (new File(folder, path).isFile()) {
			body = Files.readAllBytes(new File(folder, path).toPath());
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		if (exchange.getRequestMethod().equals("HEAD")) {
			// длина без тела ответа
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(200, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	static String md5(File file) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
