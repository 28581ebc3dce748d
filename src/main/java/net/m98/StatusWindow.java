package net.m98;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * UI статуса установки обновления
 */
public final class StatusWindow extends JFrame {
	// инициализация параметров отображения (процент, сообщения, панель, цвет)
	static int progress = 0;
	/**
	 * These fields are static and are read directly by ProgressPanel, so every StatusWindow shares
	 * one message, color and progress.
	 */
	static String message = "";
	static JPanel panel;
	static Color color;

	/**
	 * The constructor already shows the window, borderless and fixed-size. Closing it exits the
	 * whole application.
	 */
	public StatusWindow() {
		// убираем рамку окна, чтобы она не мешала дизайну
		this.setUndecorated(true);
		// задаем параметры закрытия
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		// делаем окно не изменяющим размеры
		this.setResizable(false);
		// задаем название окна
		this.setTitle("Запуск программы");

		// декларируем шрифт
		String Font_Name = "Verdana";
		// декларируем размер шрифта
		int Font_Size = 12;
		// задаем обезличенный шрифт на основе декларированных данных
		Font font = Font.decode(Font_Name).deriveFont(Font_Size);

		panel = new ProgressPanel(this, font);
		panel.setPreferredSize(new Dimension(300, 70));
		add(panel, BorderLayout.CENTER);
		pack();
		// задаем позицию окна на экране
		setLocationRelativeTo(null);
		validate();
		repaint();
		// отображаем
		this.setVisible(true);
	}

	// метод, отображающий сообщение в баллончике
	final void showMessage(String newMessage, int percent) {
		// компактное отображение IU
		setCompact(0);
		// текст баллончика
		message = newMessage;
		// The percent argument is ignored; this always uses the compact layout and keeps the last
		// color.
		panel.repaint();
	}

	// метод, отображающий сообщение с учетом цвета и полосы прогресса
	final void showColoredMessage(String message, int percent, Color color) {
		// размер окна по проценту
		setCompact(percent);
		// декларируем цвет
		StatusWindow.color = color;
		// устанавливаем сообщение 
		StatusWindow.message = message;
		// A percent of 0 hides the bar and shrinks the window, even during a download.
		panel.repaint();
	}

	// установка комактности баллончика
	private void setCompact(int percent) {
		// задаем процент полосы прогресса
		progress = percent;
		// если процент равен "0", значит полосового отображения не будет
		if (percent == 0)
		{// поэтому устанавливаем размер минимальным по высоте
			// pack and setLocationRelativeTo run after every resize so the window stays centred
			// when its height switches between 40 and 70.
			panel.setPreferredSize(new Dimension(300, 40));
			panel.setSize(300, 40);
		}
		else
		{// иначе наоборот, с правой элиминацией
			panel.setPreferredSize(new Dimension(300, 70));
			panel.setSize(300, 70);
		}
		// выбираем компактное отображение
		pack();
		// выбираем центральное расположение окошка
		setLocationRelativeTo(null);
		validate();
		repaint();
	}
}
