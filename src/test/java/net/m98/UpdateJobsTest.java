/*
 * Runs net.m98.Main as a separate JVM with the test classpath and user.home set to a temporary
 * folder, so each run reads tempUPD/config.cfg and installs under that home. Updates come either
 * from UpdateServer, started as its own process over the served folder, or from an in-process
 * HttpServer that cuts file downloads in half. The tests then compare installed bytes, unpacked
 * entries and the args.txt written by the launched Mainclass or script. startServer or
 * startDroppingServer must run before runMain, since runMain builds the URL from port.
 */
package net.m98;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

// Установка, обновление и запуск: net.m98.Main как отдельный процесс против stubs/UpdateServer.java
// и против сервера, обрывающего загрузку
class UpdateJobsTest {
	/**
	 * This is the java binary of the JVM running the tests, so every child process uses the same
	 * Java installation.
	 */
	static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

	@TempDir
	Path home;
	@TempDir
	Path served;
	Process server;
	HttpServer droppingServer;
	String checkAnswer;
	int port;

	@AfterEach
	void stopServer() {
		if (server != null) {
			server.destroy();
		}
		if (droppingServer != null) {
			droppingServer.stop(0);
		}
	}

	/**
	 * Port 0 makes the system choose a free port, and the socket is closed at once so another
	 * process can bind that port.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	// запуск заменителя сервера обновлений на свободном порту
	void startServer() throws Exception {
		port = freePort();
		// UpdateServer runs as single-file source through the java launcher, with the served
		// folder and the port as arguments, and its output is discarded. The relative path
		// resolves against the inherited working directory, so the tests must run from the project
		// root.
		server = new ProcessBuilder(JAVA, "stubs/UpdateServer.java", served.toString(), String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls up to 200 times at 100 ms, about 20 seconds. A refused connect means the server
		// has not bound yet; the first successful connect returns.
		for (int i = 0; i < 200; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		fail("сервер обновлений не запустился");
	}

	// сервер, который отвечает на check.php строкой checkAnswer, а загрузку file обрывает на середине
	void startDroppingServer(byte[] file) throws IOException {
		droppingServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One handler answers every path: check.php gets checkAnswer and any other path gets the
		// file. Content-Length always carries the full body length.
		droppingServer.createContext("/", exchange -> {
			boolean check = exchange.getRequestURI().getPath().endsWith("check.php");
			byte[] body = check ? checkAnswer.getBytes() : file;
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			// A length of -1 means no body. With checkAnswer set to "", the check reply is empty
			// as well.
			if (exchange.getRequestMethod().equals("HEAD") || body.length == 0) {
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				// The full length is declared but only half the file is written, for example 1000
				// declared and 500 sent. After close, the client has fewer bytes than announced,
				// while check.php replies arrive whole.
				exchange.getResponseBody().write(body, 0, check ? body.length : body.length / 2);
			}
			exchange.close();
		});
		droppingServer.start();
		// The server was bound to port 0, so the chosen port is read back here for runMain.
		port = droppingServer.getAddress().getPort();
	}

	// config.cfg с адресом сервера, затем программа до её завершения
	int runMain(String config) throws Exception {
		// URL in each config string becomes the server address with a trailing slash.
		Path cfg = Files.createDirectories(home.resolve("tempUPD")).resolve("config.cfg");
		Files.writeString(cfg, config.replace("URL", "http://127.0.0.1:" + port + "/"));
		// -Duser.home moves the child's home to the temporary folder, and its output goes to
		// main.log. A run longer than 60 seconds fails the test; otherwise the exit code is
		// returned.
		Process main = new ProcessBuilder(JAVA, "-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + home, "net.m98.Main").redirectErrorStream(true)
				.redirectOutput(home.resolve("main.log").toFile()).start();
		assertTrue(main.waitFor(60, TimeUnit.SECONDS), "программа не завершилась");
		return main.exitValue();
	}

	// app.jar с программой Mainclass и одной текстовой записью
	static byte[] appJar(String name, String content) throws IOException {
		// Mainclass is compiled with the tests, so its class file is read from the classpath root
		// and packed beside one text entry.
		try (InputStream in = UpdateJobsTest.class.getResourceAsStream("/Mainclass.class")) {
			return InstallerTest.zip("Mainclass.class", in.readAllBytes(), name, content);
		}
	}

	// запущенная программа пишет файл не сразу
	static String awaitFile(Path file) throws Exception {
		// Waits up to 100 times 100 ms, about 10 seconds. If the file never appears, readString
		// throws NoSuchFileException.
		for (int i = 0; i < 100 && !Files.exists(file); i++) {
			Thread.sleep(100);
		}
		return Files.readString(file).trim();
	}

	@Test
	void firstInstallDownloadsUnpacksAndLaunchesJar() throws Exception {
		byte[] jar = appJar("readme.txt", "v1");
		Files.write(served.resolve("app.jar"), jar);
		startServer();
		// The fields follow SetupWindow's order: no launch args, URL, folder app, file app.jar,
		// unpack true, launch after true, executable ".", unpack dir unpacked. Because args.txt is
		// expected in app/unpacked with the text start, the program must run there and receive
		// start as its argument.
		assertEquals(0, runMain("null'URL'app'app.jar'true'true'.'unpacked"));
		assertArrayEquals(jar, Files.readAllBytes(home.resolve("app/app.jar")));
		assertEquals("v1", Files.readString(home.resolve("app/unpacked/readme.txt")));
		assertEquals("start", awaitFile(home.resolve("app/unpacked/args.txt")));
	}

	@Test
	void changedJarIsDownloadedAgainAndUnpacked() throws Exception {
		Files.createDirectories(home.resolve("app"));
		Files.write(home.resolve("app/app.jar"), appJar("old.txt", "v1"));
		byte[] jar = appJar("new.txt", "v2");
		Files.write(served.resolve("app.jar"), jar);
		startServer();
		// The installed jar differs from the served one, so it must be replaced and new.txt
		// unpacked. Launch after is false, so nothing is started.
		assertEquals(0, runMain("null'URL'app'app.jar'true'false'.'unpacked"));
		assertArrayEquals(jar, Files.readAllBytes(home.resolve("app/app.jar")));
		assertEquals("v2", Files.readString(home.resolve("app/unpacked/new.txt")));
	}

	// пустые поля config.cfg: распаковка в папку программы, classpath — сама эта папка
	@Test
	void nullMarkersAreEmptyExecutableAndUnpackFolder() throws Exception {
		Files.write(served.resolve("app.jar"), appJar("readme.txt", "v1"));
		startServer();
		assertEquals(0, runMain("null'URL'app'app.jar'true'true'null'null"));
		assertEquals("v1", Files.readString(home.resolve("app/readme.txt")));
		// args.txt is expected in home, not in app, so home must be the launched program's working
		// directory.
		assertEquals("start", awaitFile(home.resolve("args.txt")));
	}

	// исполняемый файл без расширения в папке с пробелом, как на macOS
	@Test
	void newerScriptIsDownloadedAndStartedWithLaunchArguments() throws Exception {
		// home is reassigned to a subfolder whose name has a space. runMain reads this field, so
		// the space reaches both user.home and the script path.
		home = Files.createDirectories(home.resolve("Application Support"));
		Path script = Files.createDirectories(home.resolve("app")).resolve("run");
		// The installed script exits with 1 without writing args.txt, so an args.txt can only come
		// from the downloaded version.
		Files.writeString(script, "#!/bin/sh\nexit 1\n");
		assertTrue(script.toFile().setExecutable(true));
		String newer = "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/args.txt\"\n";
		Files.writeString(served.resolve("run"), newer);
		startServer();
		// With unpack set to false, the file is saved as is. The launch arguments -a two must
		// reach the script, which writes "$@" next to itself.
		assertEquals(0, runMain("-a two'URL'app'run'false'true'null'null"));
		assertEquals(newer, Files.readString(script));
		assertEquals("-a two", awaitFile(home.resolve("app/args.txt")));
	}

	@Test
	void serverDownKeepsInstalledCopy() throws Exception {
		byte[] jar = appJar("readme.txt", "v1");
		Files.write(Files.createDirectories(home.resolve("app")).resolve("app.jar"), jar);
		// на порту никто не слушает
		port = freePort();
		assertEquals(0, runMain("null'URL'app'app.jar'true'false'.'unpacked"));
		assertArrayEquals(jar, Files.readAllBytes(home.resolve("app/app.jar")));
	}

	// загрузка обрывается на середине: и когда check.php ответил пустым телом (проверка по размеру), и после NO
	@Test
	void droppedDownloadKeepsInstalledCopy() throws Exception {
		byte[] jar = appJar("readme.txt", "v1");
		Path installed = Files.write(Files.createDirectories(home.resolve("app")).resolve("app.jar"), jar);
		startDroppingServer(appJar("readme.txt", "v2, новее"));
		// Both runs use the same server, and the handler reads checkAnswer at request time. Each
		// time, the half-sent v2 jar must not replace the installed one, and answer labels the
		// assertion message.
		for (String answer : new String[] {"", "NO"}) {
			checkAnswer = answer;
			assertEquals(0, runMain("null'URL'app'app.jar'true'false'.'unpacked"), answer);
			assertArrayEquals(jar, Files.readAllBytes(installed), answer);
		}
	}
}
