import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The menu engine. Reads the flow file (screens, rows, soft keys, command maps, feature branches,
 * soft-key labels) and drives the GameListener: loads the slot of each screen step by step, builds
 * its menu through the listener's paint calls, delivers input, follows commands and draws.
 *
 * Flow file: plain text, one entry a line, '#' starts a comment.
 *   S id kind slot title next [type layout style]   a screen (kind LIST, OVERLAY, SPLASH, INFO, OPT, SHOP, GAME, BLACK)
 *   R index column text command target [value...]   a row of the last screen (values: text ids of a detailed row)
 *   K left right                                     soft-key commands of the last screen
 *   M command target                                 command -> target of the last screen
 *   B feature then else                              target 'feature' (40..55) means isFeatureEnabled ? then : else
 *   L command text                                   soft-key label
 *   START id                                         first screen
 * Targets: a screen id, -1 stay, -2 next, -3 back, 40..55 a branch. Text -1 is none.
 */
public class Layer
{
	public static Layer active;

	private static final int LIST = 0;
	private static final int OVERLAY = 1;
	private static final int GAME = 6;
	private static final int BLACK = 7;
	private static final String[] KINDS = { "LIST", "OVERLAY", "SPLASH", "INFO", "OPT", "SHOP", "GAME", "BLACK" };

	/** One screen of the flow file. */
	private static class Screen
	{
		int id;
		int kind;
		int slot;
		int title = -1;
		int next = -1;
		int type;
		int layout;
		int style;
		Vector rows = new Vector();     // int[] {index, column, text, command, target, values...}
		int[] soft = new int[] { -1, -1 };
		Hashtable map = new Hashtable(); // Integer command -> Integer target
	}

	private GameListener listener;
	private Hashtable screens = new Hashtable();
	private Hashtable branches = new Hashtable();
	private Hashtable labels = new Hashtable();
	private int start = 0;

	private Screen current;
	private int screen = -1;
	private Menu menu;
	private int slot = -1;
	private boolean loading;
	private int loadStep;
	private int loadTotal;
	private Screen entering;
	private int previous = -1;
	private boolean firstDone;
	private int pending = -1;
	private boolean pendingBack;
	private Vector history = new Vector();
	private int frames;
	private boolean refreshPending;

	public Layer(int flowResourceId, GameListener listener)
	{
		active = this;
		this.listener = listener;
		read(flowResourceId);
		pending = start;
	}

	// ---- flow file ----

	private void read(int id)
	{
		Vector lines = Device.readLines("/res/" + id);
		Screen s = null;
		for (int l = 0; l < lines.size(); l++)
		{
			String[] t = Device.split((String) lines.elementAt(l));
			if (t.length == 0)
				continue;
			String k = t[0];
			if (k.equals("S"))
			{
				s = new Screen();
				s.id = num(t, 1, 0);
				s.kind = LIST;
				for (int i = 0; i < KINDS.length; i++)
					if (KINDS[i].equals(t[2]))
						s.kind = i;
				s.slot = num(t, 3, 0);
				s.title = num(t, 4, -1);
				s.next = num(t, 5, -1);
				s.type = num(t, 6, 0);
				s.layout = num(t, 7, 0);
				s.style = num(t, 8, 0);
				screens.put(new Integer(s.id), s);
			}
			else if (k.equals("R") && s != null)
			{
				int[] r = new int[t.length - 1];
				for (int i = 0; i < r.length; i++)
					r[i] = num(t, i + 1, -1);
				s.rows.addElement(r);
			}
			else if (k.equals("K") && s != null)
			{
				s.soft[0] = num(t, 1, -1);
				s.soft[1] = num(t, 2, -1);
			}
			else if (k.equals("M") && s != null)
				s.map.put(new Integer(num(t, 1, 0)), new Integer(num(t, 2, -1)));
			else if (k.equals("B"))
				branches.put(new Integer(num(t, 1, 0)), new int[] { num(t, 2, -1), num(t, 3, -1) });
			else if (k.equals("L"))
				labels.put(new Integer(num(t, 1, 0)), new Integer(num(t, 2, -1)));
			else if (k.equals("START"))
				start = num(t, 1, 0);
		}
	}

	private static int num(String[] t, int i, int def)
	{
		if (i >= t.length)
			return def;
		try
		{
			return Integer.parseInt(t[i]);
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	private Screen find(int id)
	{
		return (Screen) screens.get(new Integer(id));
	}

	private static boolean hasMenu(Screen s)
	{
		return s != null && (s.kind == LIST || s.kind == OVERLAY);
	}

	// ---- navigation ----

	/** Queues a screen; it is entered on the next update. */
	public void goTo(int id)
	{
		pending = id;
		pendingBack = false;
	}

	public int getScreen()
	{
		return screen;
	}

	/** Follows a target: a screen, -1 stay, -2 next, -3 back, 40..55 a feature branch. */
	private void follow(int target)
	{
		for (int i = 0; i < 8 && target >= 40 && target <= 55; i++)
		{
			int[] b = (int[]) branches.get(new Integer(target));
			if (b == null)
				return;
			target = listener.isFeatureEnabled(target) ? b[0] : b[1];
		}
		if (target == -3)
			back();
		else if (target == -2)
		{
			if (current != null)
				follow(current.next);
		}
		else if (target >= 0 && target != screen && find(target) != null)
			goTo(target);
	}

	private void back()
	{
		while (history.size() > 0)
		{
			int id = ((Integer) history.lastElement()).intValue();
			history.removeElementAt(history.size() - 1);
			if (id != screen)
			{
				pending = id;
				pendingBack = true;
				return;
			}
		}
	}

	private void command(int c)
	{
		listener.onCommand(screen, c);
		Integer t = (Integer) current.map.get(new Integer(c));
		if (t != null)
			follow(t.intValue());
	}

	/** A row was fired: its command, then its target (or the command's target). */
	private void activate(int row)
	{
		int c = menu.getItemCommand(row);
		int[] r = null;
		for (int i = 0; i < current.rows.size(); i++)
		{
			int[] e = (int[]) current.rows.elementAt(i);
			if (e[0] == row)
				r = e;
		}
		if (c == -3 || c == -2)
		{
			follow(c);
			return;
		}
		if (c != -1)
			listener.onCommand(screen, c);
		int target = r != null ? r[4] : -1;
		if (target == -1 && c != -1)
		{
			Integer t = (Integer) current.map.get(new Integer(c));
			if (t != null)
				target = t.intValue();
		}
		follow(target);
	}

	private void enter(int id, boolean isBack)
	{
		Screen s = find(id);
		if (s == null)
			return;
		if (current != null)
		{
			listener.onItemChanged(screen, 2);
			if (!isBack)
			{
				// going forward to a screen in the history goes back to it
				boolean found = false;
				for (int i = 0; i < history.size() && !found; i++)
					if (((Integer) history.elementAt(i)).intValue() == id)
					{
						history.setSize(i);
						found = true;
					}
				if (!found && (current.kind == LIST || current.kind == GAME))
					history.addElement(new Integer(screen));
			}
		}
		if (id == 0)
			history.removeAllElements();
		previous = screen;
		entering = s;
		if (s.slot != slot)
		{
			if (slot != -1)
				listener.releaseResources(slot, listener.getLoadSteps(slot));
			slot = s.slot;
			loadTotal = listener.getLoadSteps(slot);
			loadStep = 0;
			loading = true;
			if (loadTotal > 0)
				return;
		}
		finishEnter();
	}

	private void finishEnter()
	{
		loading = false;
		Screen s = entering;
		entering = null;
		if (menu != null)
			menu.release();
		menu = new Menu();
		current = s;
		screen = s.id;
		frames = 0;
		if (hasMenu(s))
			build(s, menu);
		else if (s.kind != GAME)
		{
			Device.clearSoftKeys();
			Device.setSoftKey(s.soft[0], 0);
			Device.setSoftKey(s.soft[1], 1);
		}
		listener.onScreenChange(previous, screen, menu);
		listener.onItemChanged(screen, 1);
		firstDone = true;
	}

	/** Builds a screen's menu through the listener, in the order the listener expects. */
	private void build(Screen s, Menu m)
	{
		int rows = 0;
		for (int i = 0; i < s.rows.size(); i++)
			rows = Math.max(rows, ((int[]) s.rows.elementAt(i))[0] + 1);
		listener.buildSection(s.id, m, 0);
		listener.setMenuType(s.id, m, s.type);
		listener.setMenuLayout(s.id, m, s.layout, rows, s.style);
		String title = s.title != -1 ? listener.getLabelText(s.id, s.title, -1) : null;
		listener.setTextTitle(s.id, m, title, null, 1);
		listener.buildSection(s.id, m, 1);
		for (int i = 0; i < s.rows.size(); i++)
		{
			int[] r = (int[]) s.rows.elementAt(i);
			if (!listener.isItemVisible(r[4]))
				continue;
			String text = listener.getLabelText(s.id, r[2], r[0]);
			if (r.length > 5)
			{
				String[] values = new String[r.length - 5];
				for (int j = 0; j < values.length; j++)
					values[j] = Device.getText(r[5 + j]);
				listener.addDetailedItem(s.id, m, r[0], text, null, null, values, null, null, r[3]);
			}
			else
				listener.addLabeledItem(s.id, m, r[0], r[1], text, null, null, r[3]);
		}
		listener.setSoftKeyCommand(s.id, m, s.soft[0], 0);
		listener.setSoftKeyCommand(s.id, m, s.soft[1], 1);
		listener.buildSection(s.id, m, 2);
		listener.layoutMenu(s.id, m);
		m.refresh();
	}

	/** Rebuilds the current menu (after a language change). */
	public void refresh()
	{
		refreshPending = true;
	}

	// ---- running ----

	public int getProgress()
	{
		if (firstDone)
			return -1;
		if (loadTotal <= 0)
			return 0;
		return loadStep * 100 / loadTotal;
	}

	public void update(int dt)
	{
		if (loading)
		{
			if (loadStep < loadTotal)
				listener.loadSlotStep(slot, loadStep++);
			if (loadStep >= loadTotal)
				finishEnter();
			return;
		}
		if (pending != -1)
		{
			int id = pending;
			boolean b = pendingBack;
			pending = -1;
			pendingBack = false;
			enter(id, b);
			if (loading)
				return;
		}
		if (current == null)
			return;
		if (refreshPending)
		{
			refreshPending = false;
			if (hasMenu(current))
			{
				int sel = menu.getSelectedIndex();
				build(current, menu);
				menu.setSelectedIndex(sel);
			}
		}
		if (current.kind == BLACK)
		{
			// a black screen shows for one frame, then goes on
			if (++frames > 1 && current.next != -1)
				follow(current.next);
		}
		boolean menuScreen = hasMenu(current);
		int[] ev;
		while (pending == -1 && (ev = BaseCanvas.pollInput()) != null)
		{
			if (ev[1] == 2 && !listener.allowsRepeat(screen))
				continue;
			if (menuScreen)
				menu.keyEvent(ev[0], ev[1]);
			listener.onInputEvent(screen, ev[0], ev[1]);
			if (menuScreen)
				takeMenuAction();
		}
		int code = listener.updateScreen(screen, dt);
		if (pending == -1)
		{
			if (code == -2)
				follow(current.next);
			else if (code == -3)
				back();
			else if (code > 0)
				command(code);
		}
		if (menuScreen)
			menu.update(dt);
	}

	private void takeMenuAction()
	{
		int row = menu.takeChanged();
		if (row != -1)
		{
			int c = menu.getItemCommand(row);
			if (c > 0)
				listener.onCommand(screen, c);
		}
		row = menu.takeFired();
		if (row != -1)
			activate(row);
	}

	public void onLeftSoftKey()
	{
		softKey(0);
	}

	public void onRightSoftKey()
	{
		softKey(1);
	}

	private void softKey(int s)
	{
		if (current == null || loading || pending != -1)
			return;
		if (hasMenu(current))
		{
			int c = menu.getCommand(s);
			if (c == 0)
			{
				menu.press(menu.getSelectedIndex());
				takeMenuAction();
			}
			else if (c == -2 || c == -3)
				follow(c);
			else if (c > 0)
				command(c);
			return;
		}
		int c = Device.getSoftKey(s);
		if (c == -1)
			return;
		listener.onInputEvent(screen, c, 3);
		if (current.map.get(new Integer(c)) != null)
			command(c);
	}

	public void pointerPressed(int px, int py)
	{
		if (current == null || loading)
			return;
		int h = Device.getSoftKeyHeight();
		if (py >= Device.getScreenHeight() - h)
		{
			softKey(px < Device.getScreenWidth() / 2 ? 0 : 1);
			return;
		}
		if (hasMenu(current))
		{
			int row = menu.getItemAt(px, py);
			if (row != -1)
			{
				menu.select(row);
				menu.press(row);
				takeMenuAction();
			}
		}
	}

	public void onFocusChange(boolean stopped)
	{
		listener.onFocusChange(screen, stopped);
		if (!stopped)
			listener.markReset();
	}

	// ---- drawing ----

	public void paint(Graphics g)
	{
		render(g);
	}

	public void render(Graphics g)
	{
		if (loading)
		{
			listener.paintProgressBar(g, loadTotal > 0 ? loadStep * 100 / loadTotal : 0);
			return;
		}
		if (current == null)
			return;
		listener.paintScreen(screen, g);
		if (hasMenu(current))
			listener.paintWithMenu(screen, g, menu);
		paintSoftKeys(g);
	}

	private void paintSoftKeys(Graphics g)
	{
		int w = Device.getScreenWidth();
		int h = Device.getScreenHeight();
		g.setClip(0, 0, w, h);
		Label f = Menu.getStyle(2);
		int y = h - Device.getSoftKeyHeight() / 2 - (f != null ? f.getHeight() / 2 : 6);
		for (int s = 0; s < 2; s++)
		{
			int c = hasMenu(current) ? menu.getCommand(s) : Device.getSoftKey(s);
			if (c == -1)
				continue;
			Integer id = (Integer) labels.get(new Integer(c));
			if (id == null)
				continue;
			String text = Device.getText(id.intValue());
			int anchor = Graphics.TOP | (s == 0 ? Graphics.LEFT : Graphics.RIGHT);
			int x = s == 0 ? 4 : w - 4;
			if (f != null)
				f.drawString(g, text, x, y, anchor);
			else
			{
				g.setColor(0xffffff);
				g.drawString(text, x, y, anchor);
			}
		}
	}
}
