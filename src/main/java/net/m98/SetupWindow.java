package net.m98;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * UI первоначальной настройки, отображается при отсутствии файла config.cfg
 * Сохраняет введенные параметры в config.cfg в порядке, который читает Installer.loadConfig
 */
public final class SetupWindow extends JFrame {
	// подписи обязательных полей
	private static final String BASE_URL = "Базовый адрес обновлений";
	/**
	 * The label text also appears in the missing-field message, so renaming it changes what the
	 * setup window test expects.
	 */
	private static final String APP_FOLDER = "Расположение программы";
	private static final String FILE_NAME = "Имя обновляемого файла";

	// поля ввода параметров
	JTextField launchArgsField = new JTextField(25);
	JTextField baseUrlField = new JTextField(25);
	JTextField appFolderField = new JTextField(25);
	JTextField fileNameField = new JTextField(25);
	JCheckBox unpackArchiveBox = new JCheckBox("Распаковать архив", true);
	JCheckBox launchAfterBox = new JCheckBox("Запускать после распаковки", false);
	JTextField executableNameField = new JTextField(25);
	JTextField unpackDirField = new JTextField(25);
	// сообщение о незаполненном поле или ошибке
	JLabel messageLabel = new JLabel(" ");
	JButton saveButton = new JButton("Сохранить");

	/**
	 * Closing the window with the close button ends the whole program. A successful save only
	 * disposes the window.
	 */
	public SetupWindow() {
		// задаем параметры закрытия
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		// делаем окно не изменяющим размеры
		this.setResizable(false);
		// задаем название окна
		this.setTitle("Настройка программы");

		// поля в порядке параметров файла config.cfg
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		addRow(fields, "Аргументы запуска программы", launchArgsField);
		addRow(fields, BASE_URL, baseUrlField);
		addRow(fields, APP_FOLDER, appFolderField);
		addRow(fields, FILE_NAME, fileNameField);
		fields.add(unpackArchiveBox);
		fields.add(launchAfterBox);
		addRow(fields, "Наименование исполняемого файла", executableNameField);
		addRow(fields, "Директория распаковки", unpackDirField);
		add(fields, BorderLayout.NORTH);
		add(messageLabel, BorderLayout.CENTER);
		add(saveButton, BorderLayout.SOUTH);

		// по нажатию сохраняем параметры
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});
		pack();
		// задаем позицию окна на экране
		setLocationRelativeTo(null);
	}

	// добавление подписи и поля ввода
	private static void addRow(JPanel panel, String label, JTextField field) {
		panel.add(new JLabel(label));
		panel.add(field);
	}

	// проверка обязательного поля, при пустом поле сообщаем, какое заполнить
	private boolean isMissing(JTextField field, String label) {
		// Trimming makes a field that holds only spaces count as empty.
		if (field.getText().trim().isEmpty()) {
			messageLabel.setText("Заполните поле «" + label + "»");
			return true;
		}
		return false;
	}

	// значение необязательного поля, пустое записывается как "null"
	private static String orNull(JTextField field) {
		String value = field.getText().trim();
		// The marker is the text "null", and loadConfig returns it as that string, not as an empty
		// value.
		return value.isEmpty() ? "null" : value;
	}

	// запись параметров одной строкой в config.cfg
	private void save() {
		// The checks short-circuit, so only the first empty field is reported, in the order URL,
		// folder, file name.
		if (isMissing(baseUrlField, BASE_URL) || isMissing(appFolderField, APP_FOLDER)
				|| isMissing(fileNameField, FILE_NAME)) {
			return;
		}
		String line = orNull(launchArgsField) + "'" + baseUrlField.getText().trim()
				+ "'" + appFolderField.getText().trim() + "'" + fileNameField.getText().trim()
				+ "'" + unpackArchiveBox.isSelected() + "'" + launchAfterBox.isSelected()
				+ "'" + orNull(executableNameField) + "'" + orNull(unpackDirField);
		// The file goes into Installer.appDir, which the tests point at a temporary folder.
		try (FileWriter writer = new FileWriter(new File(Installer.appDir, "config.cfg"))) {
			writer.write(line);
		} catch (IOException e) {
			// On a write error the window stays open, so the user can try again.
			messageLabel.setText("Ошибка записи config.cfg");
			return;
		}
		// параметры сохранены, следующий запуск выполнит обновление
		dispose();
	}
}
