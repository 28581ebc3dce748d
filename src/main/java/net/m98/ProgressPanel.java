/*
 * Paints the status box from the static progress, message and color fields that StatusWindow sets
 * before calling repaint: a gray frame, a progress bar when progress is above zero, and centered
 * text.
 */
package net.m98;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

/**
 * Панель отображения сообщения и полосы прогресса
 */
final class ProgressPanel extends JPanel {

	private Font font;

	ProgressPanel(StatusWindow parent, Font font) {
		this.font = font;
	}

	@Override
	public final void paintComponent(Graphics g) {
		// на основную панель добавляем BorderLayout
		StatusWindow.panel.setLayout(new BorderLayout());
		// задаем необхимый указатель приорязки
		Graphics2D g2d = (Graphics2D) g;
		// задаем антгиалиасящийся ренедеринг
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// устанавливаем необхимый цвет отображения
		g2d.setColor(Color.GRAY);
		// Height is 40 at zero progress and 70 otherwise, matching the panel sizes StatusWindow
		// picks.
		g2d.fillRect(0, 0, 300, StatusWindow.progress == 0 ? 40 : 70);
		g2d.setColor(Color.darkGray);
		g2d.fillRect(3, 3, 294, StatusWindow.progress == 0 ? 34 : 64);
		if (StatusWindow.progress > 0) {
			g2d.setColor(Color.WHITE);
			g2d.fillRect(20, 40, 260, 20);
			g2d.setColor(Color.GREEN);
			// The track is 260 wide, so each percent is 2.6 pixels; 50 gives 130, 100 fills it.
			g2d.fillRect(20, 40,
					(int) (2.6 * StatusWindow.progress), 20);
		}
		g2d.setFont(font);
		g2d.setColor(Color.GREEN);
		// Green stays the text color until a color has been set.
		if (StatusWindow.color != null) {
			g2d.setColor(StatusWindow.color);
		}
		Rectangle2D r = g2d.getFontMetrics().getStringBounds(
				StatusWindow.message, g2d);
		// Centers the text on x=150, the panel's midpoint; a 100-pixel message starts at 100.
		g2d.drawString(StatusWindow.message,
				150 - (int) r.getWidth() / 2, 24);
		
		
	}
	

}
