/*
 * Writes ANSI escape sequences to the system console to clear it or place text at a row and
 * column. Without a console, clearing does nothing and text prints plainly.
 */
package de.zalmenex.crumbtrail.utility;

import java.io.Console;

public class ScreenUpdate {
	public static final char ESC = 27;

	@SuppressWarnings("resource")
	public static void cleanScreen() {
		Console c = System.console();

		if (c != null) {
			c.writer().print(ESC + "[2J");
			c.flush();
		}
	}

	@SuppressWarnings("resource")
	public static void printText(String text, int x, int y) {
		Console c = System.console();

		if (c != null) {
			// cursor to row x, column y
			c.writer().print(ESC + "[" + x + ";" + y + "H");
			c.flush();
			c.writer().println(text);
			c.flush();
		}

		else
			System.out.println(text);
	}

}
