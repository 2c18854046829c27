/*
 * Joins the phone's key events to the menu's tick loop. keyPressed on a full-screen canvas stores
 * one menu key in a shared field. A separate thread reads and clears that field every 80 ms and
 * passes it to UrlMenu.handleKey. It then hands any URL the menu has set to platformRequest and
 * repaints. Only the last press made between two ticks reaches the menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet, reduced to what joins UrlMenu to the phone: it opens the menu, feeds it one
 * key a tick, hands the chosen URL to the phone and ends when the menu closes.
 */
public final class GloftASP3 extends MIDlet implements Runnable {
	static GloftASP3 instance;
	private Canvas canvas;
	/**
	 * Menu key for the next tick: 1 to 4 are up, down, left and right, 5 is select, 6 is back, and
	 * 0 means none.
	 */
	private int key;

	public GloftASP3() {
		instance = this;
	}

	protected void startApp() {
		// loadMenu runs first, and begin is reached only when that load left UrlMenu active.
		UrlMenu.loadMenu();
		if (UrlMenu.active) {
			UrlMenu.begin("More Games", 0);
		}
		canvas = new Canvas() {
			protected void paint(Graphics g) {
				UrlMenu.paint(g);
			}

			protected void keyPressed(int keyCode) {
				// Soft keys: left selects, right goes back.
				if (keyCode == -6) {
					key = 5;
				} else if (keyCode == -7) {
					key = 6;
				} else {
					// A key with none of these game actions leaves key as it was.
					switch (getGameAction(keyCode)) {
					case UP:
						key = 1;
						break;
					case DOWN:
						key = 2;
						break;
					case LEFT:
						key = 3;
						break;
					case RIGHT:
						key = 4;
						break;
					case FIRE:
						key = 5;
						break;
					}
				}
			}
		};
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
		// Started only after canvas is assigned, since every tick repaints it.
		new Thread(this).start();
	}

	public void run() {
		while (true) {
			int k = key;
			// Cleared at once so that each press is handled by one tick only.
			key = 0;
			// A true return means the menu has closed, which ends the MIDlet.
			if (UrlMenu.handleKey(k)) {
				notifyDestroyed();
				return;
			}
			if (UrlMenu.selectedText != null) {
				try {
					// A failed request is ignored; selectedText is cleared either way, so each URL
					// is requested once.
					platformRequest(UrlMenu.selectedText);
				} catch (Exception e) {
				}
				UrlMenu.selectedText = null;
			}
			canvas.repaint();
			// Waits for the paint to finish before the loop sleeps.
			canvas.serviceRepaints();
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
