/*
 * Checks Installer.extractZip against archives built in memory. The first archive has a top-level
 * file, an explicit directory entry and nested files, and each file must appear under the target
 * folder with its text intact. The second archive is cut to half its bytes; extractZip must return
 * without throwing and leave its error text in StatusWindow.message.
 */
package net.m98;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Распаковка архива Installer.extractZip
class InstallerTest {
	@TempDir
	Path dir;

	/**
	 * Main.statusWindow is filled once for the whole class, before any extractZip call. The
	 * broken-archive case reads StatusWindow.message, a static field, not this instance.
	 */
	@BeforeAll
	static void createStatusWindow() {
		Main.statusWindow = new StatusWindow();
	}

	// zip из пар: имя записи, содержимое (строка или байты)
	static byte[] zip(Object... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			// Arguments alternate name and content, so i steps by two, and an odd count throws
			// ArrayIndexOutOfBoundsException on the last name. A name ending in a slash, such as
			// "lib/" with empty content, becomes a directory entry.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) entries[i]));
				Object content = entries[i + 1];
				out.write(content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
			}
		}
		return bytes.toByteArray();
	}

	@Test
	void unpacksEachFileOfNestedFolders() throws IOException {
		Path archive = Files.write(dir.resolve("app.zip"),
				zip("top.txt", "верх", "lib/", "", "lib/inner/deep.txt", "глубоко", "lib/b.txt", "b"));
		Installer.extractZip(archive.toFile(), dir.resolve("out").toString());
		assertEquals("верх", Files.readString(dir.resolve("out/top.txt")));
		assertEquals("глубоко", Files.readString(dir.resolve("out/lib/inner/deep.txt")));
		assertEquals("b", Files.readString(dir.resolve("out/lib/b.txt")));
	}

	// файл, оборванный на середине архива (прерванная загрузка)
	@Test
	void brokenArchiveShowsError() throws IOException {
		byte[] whole = zip("top.txt", "содержимое файла в архиве");
		// Only the first half survives, so a 200-byte archive keeps 100 bytes. That drops the
		// central directory at the end of the zip, as an interrupted download would.
		Path archive = Files.write(dir.resolve("app.zip"), Arrays.copyOf(whole, whole.length / 2));
		Installer.extractZip(archive.toFile(), dir.resolve("out").toString());
		assertEquals("Ошибка в распаковке", StatusWindow.message);
	}
}
