/*
 * Drives SetupWindow through its fields and save button, then reads the result back with
 * Installer.loadConfig, so the write order in save and the read order in loadConfig are checked
 * together. Before each window is built, Installer.appDir points at a fresh temporary folder and
 * two required fields are prefilled, so each test sets only the rest.
 */
package net.m98;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Окно первоначальной настройки: сохраненный config.cfg читается Installer.loadConfig
class SetupWindowTest {
	@TempDir
	Path appDir;
	SetupWindow window;

	@BeforeEach
	void createWindow() {
		// This must be set before doClick, because save resolves config.cfg against
		// Installer.appDir at click time.
		Installer.appDir = appDir.toFile();
		window = new SetupWindow();
		window.baseUrlField.setText("http://127.0.0.1:8000/upd/");
		window.appFolderField.setText("myapp");
	}

	@Test
	void savedValuesAreReadBackByLoadConfig() {
		window.launchArgsField.setText("-fast -log");
		window.fileNameField.setText("myapp.zip");
		window.unpackArchiveBox.setSelected(false);
		window.launchAfterBox.setSelected(true);
		window.executableNameField.setText("run.sh");
		// директория распаковки оставлена пустой
		window.saveButton.doClick();
		// dispose is reached only after a successful write, so a window that is no longer
		// displayable shows that config.cfg was saved.
		assertFalse(window.isDisplayable());

		Installer.loadConfig();
		assertEquals("-fast -log", Main.launchArgs);
		assertEquals("http://127.0.0.1:8000/upd/", Main.baseUrl);
		assertEquals("myapp", Main.appFolder);
		assertEquals("myapp.zip", Main.fileName);
		assertFalse(Main.unpackArchive);
		assertTrue(Main.launchAfter);
		assertEquals("run.sh", Main.executableName);
		// The empty unpack directory was written by orNull as the literal text null, and
		// loadConfig returns that string unchanged.
		assertEquals("null", Main.unpackDir);
	}

	@Test
	void emptyFileNameWritesNoConfig() {
		// The file name is still empty, so save stops at the third required field, sets the
		// message and writes nothing.
		window.saveButton.doClick();
		assertFalse(Files.exists(appDir.resolve("config.cfg")));
		assertEquals("Заполните поле «Имя обновляемого файла»", window.messageLabel.getText());
	}
}
