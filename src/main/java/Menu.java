/*
 * Keeps a menu as parallel per-row arrays that all have exactly count entries, and turns them into
 * layout, key handling and drawing. Rows are filled through setRow or addChild, which grow the
 * arrays on demand. keyEvent and press update selected, fired and changed, which the caller then
 * drains with takeFired and takeChanged. paint, getItemAt and getPreferredHeight all stack rows by
 * rowHeight, which wraps each row's shown text. The static styles are copied into a menu when it
 * is built, so setStyles has to come first to affect it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of rows drawn with Labels: each row has a text, an optional icon (a Scroller or an
 * Image[]) and a command. Detailed rows also carry value texts that cycle with left/right or fire.
 * A row can hold a child menu instead. Rows that were never set, were removed or are empty are
 * skipped by the selection. The Layer reads the row fired or changed after each key.
 * Types 3 and 4 draw a box behind the menu; type 2 shows no selection (a plain panel).
 */
public class Menu
{
	// Defaults for every menu
	private static Label defaultTitle;
	private static Label defaultNormal;
	private static Label defaultSmall;
	private static Scroller arrowLeft;
	private static Scroller arrowRight;
	private static Scroller arrowUp;
	private static Scroller arrowDown;

	/**
	 * GAP is the vertical padding below every row and around the title, and the space between an
	 * icon and its text; MARGIN is the inset on each side of the text area.
	 */
	private static final int GAP = 4;
	private static final int MARGIN = 8;
	/**
	 * Colours are 0xRRGGBB: HIGHLIGHT fills the selected row, BOX fills the background of types 3
	 * and 4.
	 */
	private static final int HIGHLIGHT = 0x1F6F9F;
	private static final int BOX = 0x37AFD7;

	private Label titleFont;
	private Label normalFont;
	private Label selectedFont;

	private int type;
	private int count;
	/**
	 * Parallel per-row arrays: each has exactly count entries, and setLayout and ensureRow replace
	 * them all together, so a new per-row array must be added in both places.
	 */
	private String[] texts;
	private Object[] icons;
	private int[] commands;
	private int[] columns;
	/**
	 * used marks rows that were ever set; hidden marks removed rows, which keep their data and
	 * return when the row is set again.
	 */
	private boolean[] used;
	private boolean[] hidden;
	private String[][] values;
	private int[] valueIndex;
	private Menu[] children;
	private Label[] rowStyles;
	/**
	 * blinkTimes holds a row's alternating shown and hidden durations; blinkTime is the time
	 * passed for that row, advanced by update.
	 */
	private int[][] blinkTimes;
	private int[] blinkTime;

	private String title;

	private int selected;
	/**
	 * Pixel offset of the row list, recomputed by paint and also read by getItemAt.
	 */
	private int scroll;
	private int x;
	private int y;
	private int width;
	private int height;
	private int[] softCommands = new int[] { -1, -1 };
	// Row fired by the last key (-1 none), row whose value changed (-1 none)
	private int fired = -1;
	private int changed = -1;

	public Menu()
	{
		// The selected row uses the title style by default; later setStyles calls leave this
		// menu's fonts unchanged.
		titleFont = defaultTitle;
		normalFont = defaultNormal;
		selectedFont = defaultTitle;
		setLayout(0, 0, 0);
	}

	public static void setStyles(Label title, Label normal, Label small)
	{
		defaultTitle = title;
		defaultNormal = normal;
		defaultSmall = small;
	}

	public static void setPrimarySprites(Scroller left, Scroller right)
	{
		arrowLeft = left;
		arrowRight = right;
	}

	public static void setSecondarySprites(Scroller up, Scroller down)
	{
		arrowUp = up;
		arrowDown = down;
	}

	/**
	 * Clears the rows and makes room for the given number. Title and soft-key commands stay.
	 */
	public void setLayout(int layout, int rows, int style)
	{
		count = 0;
		texts = new String[rows];
		icons = new Object[rows];
		commands = new int[rows];
		columns = new int[rows];
		used = new boolean[rows];
		hidden = new boolean[rows];
		values = new String[rows][];
		valueIndex = new int[rows];
		children = new Menu[rows];
		rowStyles = new Label[rows];
		blinkTimes = new int[rows][];
		blinkTime = new int[rows];
		// Rows that are never set keep command -1, the same value getItemCommand reports for none.
		for (int i = 0; i < rows; i++)
			commands[i] = -1;
		count = rows;
		// Selection and scroll restart at the top; fixSelection later moves the selection to the
		// first selectable row.
		selected = 0;
		scroll = 0;
	}

	private void ensureRow(int row)
	{
		// Grows every array to row + 1 entries and copies the old rows; for example count 3 and
		// row 5 give 6 rows, with rows 3 to 5 unused and holding command -1.
		if (row < count)
			return;
		int n = row + 1;
		String[] t = new String[n];
		Object[] ic = new Object[n];
		int[] c = new int[n];
		int[] col = new int[n];
		boolean[] u = new boolean[n];
		boolean[] h = new boolean[n];
		String[][] v = new String[n][];
		int[] vx = new int[n];
		Menu[] ch = new Menu[n];
		Label[] rs = new Label[n];
		int[][] bt = new int[n][];
		int[] bti = new int[n];
		for (int i = 0; i < n; i++)
		{
			if (i < count)
			{
				t[i] = texts[i];
				ic[i] = icons[i];
				c[i] = commands[i];
				col[i] = columns[i];
				u[i] = used[i];
				h[i] = hidden[i];
				v[i] = values[i];
				vx[i] = valueIndex[i];
				ch[i] = children[i];
				rs[i] = rowStyles[i];
				bt[i] = blinkTimes[i];
				bti[i] = blinkTime[i];
			}
			else
				c[i] = -1;
		}
		texts = t;
		icons = ic;
		commands = c;
		columns = col;
		used = u;
		hidden = h;
		values = v;
		valueIndex = vx;
		children = ch;
		rowStyles = rs;
		blinkTimes = bt;
		blinkTime = bti;
		count = n;
	}

	private void setRow(int row, int column, String text, Object icon, int command)
	{
		// Negative rows are ignored. Setting a row marks it used, unhides it and clears its values
		// so it becomes a plain row; its value index, child, style and blink data are kept.
		if (row < 0)
			return;
		ensureRow(row);
		texts[row] = text;
		icons[row] = icon;
		columns[row] = column;
		commands[row] = command;
		used[row] = true;
		hidden[row] = false;
		values[row] = null;
	}

	public void addItem(int row, int column, String text, Image[] icons, int command)
	{
		setRow(row, column, text, icons, command);
	}

	public void addSpriteItem(int row, int column, String text, Scroller icon, int command)
	{
		setRow(row, column, text, icon, command);
	}

	public void setDetailedItem(int row, String text, Image[] icons, String[] values, Image[] valueIcons, int command)
	{
		setDetail(row, text, icons, values, command);
	}

	public void setDetailedItem(int row, String text, Scroller icon, String[] values, Scroller valueIcon, int command)
	{
		setDetail(row, text, icon, values, command);
	}

	private void setDetail(int row, String text, Object icon, String[] vals, int command)
	{
		setRow(row, 0, text, icon, command);
		if (row < 0)
			return;
		values[row] = vals;
		// The current value index survives while it is still in range; index 2 with a new list of
		// two values resets to 0.
		if (vals == null || valueIndex[row] >= vals.length)
			valueIndex[row] = 0;
	}

	public void addChild(int row, Menu child)
	{
		if (row < 0)
			return;
		// The row's text is left as it is; only a row whose text is null is laid out and drawn as
		// the embedded child, otherwise it is drawn as a normal row.
		ensureRow(row);
		children[row] = child;
		used[row] = true;
		hidden[row] = false;
	}

	public void removeItem(int row)
	{
		if (row < 0 || row >= count)
			return;
		// The data stays; rowHeight gives 0 and the selection skips the row until it is set again.
		hidden[row] = true;
	}

	public void setTitle(String text, Object icon, int style)
	{
		title = text;
	}

	public void setFonts(Label title, Label normal, Label selected)
	{
		if (title != null)
			titleFont = title;
		if (normal != null)
			normalFont = normal;
		if (selected != null)
			selectedFont = selected;
	}

	public void setItemStyle(int row, Label style)
	{
		// Styles and animations only reach rows that already exist; these setters never grow the
		// arrays.
		if (row >= 0 && row < count)
			rowStyles[row] = style;
	}

	public void setAnimation(int row, int[] times)
	{
		if (row >= 0 && row < count)
		{
			blinkTimes[row] = times;
			// Restarts the blink cycle at its first, shown phase.
			blinkTime[row] = 0;
		}
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void setSize(int w, int h)
	{
		width = w;
		height = h;
	}

	public void setBounds(int x, int y, int w, int h)
	{
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	/**
	 * Soft-key command for slot 0 (left) or 1 (right): 0 selects the row, -1 is none.
	 */
	public void setCommand(int command, int slot)
	{
		if (slot >= 0 && slot < 2)
			softCommands[slot] = command;
	}

	public int getCommand(int slot)
	{
		return (slot >= 0 && slot < 2) ? softCommands[slot] : -1;
	}

	/** Command of a row, -1 for none. */
	public int getItemCommand(int row)
	{
		return (row >= 0 && row < count) ? commands[row] : -1;
	}

	public boolean isDetailed(int row)
	{
		// A row counts as detailed when it has a values array, even an empty one, for which cycle
		// does nothing.
		return row >= 0 && row < count && values[row] != null;
	}

	public void setValue(int row, int value)
	{
		// Stored without a range check; rowText takes the index modulo the number of values when
		// drawing.
		if (row >= 0 && row < count)
			valueIndex[row] = value;
	}

	public int getValue(int row)
	{
		return (row >= 0 && row < count) ? valueIndex[row] : 0;
	}

	private boolean isSelectable(int row)
	{
		// A row is selectable when it is set, not hidden and has something to show: non-empty
		// text, an icon or a child.
		if (row < 0 || row >= count || !used[row] || hidden[row])
			return false;
		return (texts[row] != null && texts[row].length() > 0) || icons[row] != null || children[row] != null;
	}

	/** Moves an invalid selection to the next selectable row. */
	private void fixSelection()
	{
		if (isSelectable(selected))
			return;
		for (int i = 0; i < count; i++)
		{
			// Scans forward with wrap-around; a negative selection gives negative remainders,
			// which are skipped. If no row is selectable the selection stays unchanged.
			int r = (selected + i) % count;
			if (r >= 0 && isSelectable(r))
			{
				selected = r;
				return;
			}
		}
	}

	public void setSelectedIndex(int i)
	{
		selected = i;
	}

	public int getSelectedIndex()
	{
		// A negative selection is returned as it is, without being moved.
		if (count > 0 && selected >= 0)
			fixSelection();
		return selected;
	}

	private void move(int dir)
	{
		fixSelection();
		for (int i = 1; i <= count; i++)
		{
			// Java's % keeps the sign, so count is added back: with 4 rows, selected 0 and dir -1,
			// r = ((0 - 1) % 4 + 4) % 4 = 3. The last step returns to the start row, so a single
			// selectable row stays selected.
			int r = ((selected + dir * i) % count + count) % count;
			if (isSelectable(r))
			{
				selected = r;
				return;
			}
		}
	}

	private void cycle(int row, int dir)
	{
		int n = values[row].length;
		if (n == 0)
			return;
		// Wraps the same way as move: 3 values at index 0 with dir -1 give 2. The row is recorded
		// for takeChanged.
		valueIndex[row] = ((valueIndex[row] + dir) % n + n) % n;
		changed = row;
	}

	/**
	 * Keys: press (0) and repeat (2) move the selection (up 50, down 56) or cycle a detailed row
	 * (left 52, right 54); a press of fire (53) fires the row or cycles a detailed one.
	 */
	public void keyEvent(int key, int type)
	{
		if (type != 0 && type != 2)
			return;
		if (count == 0)
			return;
		int action = Device.getGameAction(key);
		// The selection is repaired before acting, so a stale index left by setSelectedIndex or
		// removeItem is not cycled or fired.
		fixSelection();
		switch (action)
		{
		case 50:
			move(-1);
			break;
		case 56:
			move(1);
			break;
		case 52:
		case 54:
			if (isDetailed(selected) && isSelectable(selected))
				cycle(selected, action == 52 ? -1 : 1);
			break;
		case 53:
			// Fire ignores repeats, so holding it fires only once.
			if (type != 0 || !isSelectable(selected))
				break;
			if (isDetailed(selected))
				cycle(selected, 1);
			else
				fired = selected;
			break;
		default:
			break;
		}
	}

	/** Row fired since the last call, -1 for none. */
	public int takeFired()
	{
		// Read and clear, so each fire is reported once; a second fire before this call replaces
		// the first.
		int r = fired;
		fired = -1;
		return r;
	}

	/** Detailed row whose value changed since the last call, -1 for none. */
	public int takeChanged()
	{
		int r = changed;
		changed = -1;
		return r;
	}

	/** Acts as fire on a row: a detailed row cycles its value, any other row fires. */
	public void press(int row)
	{
		// The selection is not changed; any selectable row can be passed, for example one found by
		// getItemAt.
		if (!isSelectable(row))
			return;
		if (isDetailed(row))
			cycle(row, 1);
		else
			fired = row;
	}

	/** The default styles: 0 title, 1 normal, 2 small. */
	public static Label getStyle(int i)
	{
		// Any index other than 0 or 1 gives the small style.
		return i == 0 ? defaultTitle : i == 1 ? defaultNormal : defaultSmall;
	}

	public void refresh()
	{
		fixSelection();
		// The next paint scrolls again just far enough to show the selection.
		scroll = 0;
	}

	public void update(int dt)
	{
		for (int i = 0; i < count; i++)
		{
			// Blink clocks only run for rows with blink times; Scroller icons and child menus
			// advance by the same dt.
			if (blinkTimes[i] != null)
				blinkTime[i] += dt;
			if (icons[i] instanceof Scroller)
				((Scroller) icons[i]).update(dt);
			if (children[i] != null)
				children[i].update(dt);
		}
	}

	public void release()
	{
		for (int i = 0; i < count; i++)
		{
			// Scroller icons and child menus are released recursively before setLayout empties
			// every row; Image[] icons are not touched.
			if (icons[i] instanceof Scroller)
				((Scroller) icons[i]).release();
			if (children[i] != null)
				children[i].release();
		}
		setLayout(0, 0, 0);
	}

	// ---- sizes ----

	private Label fontOf(int row)
	{
		// Order: the row's own style, then the selected font for the selected row (except in type
		// 2), then the normal font. A different selected font can change row heights as the
		// selection moves.
		if (rowStyles[row] != null)
			return rowStyles[row];
		if (row == selected && type != 2 && selectedFont != null)
			return selectedFont;
		return normalFont;
	}

	private static int lineHeight(Label f)
	{
		// With a null font a line counts as 12 pixels high and each character as 6 pixels wide.
		return f != null ? f.getHeight() : 12;
	}

	private static int textWidth(Label f, String s)
	{
		return f != null ? f.stringWidth(s) : 6 * s.length();
	}

	private static int iconWidth(Object icon)
	{
		// The size is that of a Scroller or of the first image of an Image[]; anything else, an
		// empty array or a null first image gives 0, so no icon space is reserved.
		if (icon instanceof Scroller)
			return ((Scroller) icon).getWidth();
		if (icon instanceof Image[])
		{
			Image[] im = (Image[]) icon;
			return im.length > 0 && im[0] != null ? im[0].getWidth() : 0;
		}
		return 0;
	}

	private static int iconHeight(Object icon)
	{
		if (icon instanceof Scroller)
			return ((Scroller) icon).getHeight();
		if (icon instanceof Image[])
		{
			Image[] im = (Image[]) icon;
			return im.length > 0 && im[0] != null ? im[0].getHeight() : 0;
		}
		return 0;
	}

	/** The row's text as shown: a detailed row adds its value. */
	private String rowText(int row)
	{
		String s = texts[row] != null ? texts[row] : "";
		if (values[row] != null && values[row].length > 0)
		{
			// Text "Sound" with values {"Off", "On"} and index 3 shows "Sound: On"; with empty
			// text only the value is shown.
			String v = values[row][valueIndex[row] % values[row].length];
			s = s.length() > 0 ? s + ": " + v : v;
		}
		return s;
	}

	/**
	 * Breaks a text into lines no wider than maxWidth, at spaces and at line breaks.
	 */
	static String[] wrap(Label f, String s, int maxWidth)
	{
		Vector lines = new Vector();
		if (s == null)
			s = "";
		int start = 0;
		// The <= bound lets a text ending in a line break give a final empty line: "a\n" gives "a"
		// and "". A null or empty text gives one empty line.
		while (start <= s.length())
		{
			int nl = s.indexOf('\n', start);
			String para = nl < 0 ? s.substring(start) : s.substring(start, nl);
			wrapLine(f, para, maxWidth, lines);
			if (nl < 0)
				break;
			start = nl + 1;
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	private static void wrapLine(Label f, String s, int maxWidth, Vector lines)
	{
		// Each pass keeps the longest head that fits, cutting at the last space before the cut or
		// else one character shorter. With no font and maxWidth 30, "hello world" (66 wide) cuts
		// at the space at 5, adds "hello", then "world" (30 wide) fits. A single character is kept
		// even when too wide.
		while (textWidth(f, s) > maxWidth && s.length() > 1)
		{
			int cut = s.length();
			while (cut > 1 && textWidth(f, s.substring(0, cut)) > maxWidth)
			{
				int sp = s.lastIndexOf(' ', cut - 1);
				// A space at index 0 is not used as a cut, so no empty line is produced by it.
				cut = sp > 0 ? sp : cut - 1;
			}
			lines.addElement(s.substring(0, cut));
			// Trimming drops the space at the cut so the next line does not start with it.
			s = s.substring(cut).trim();
		}
		lines.addElement(s);
	}

	private int rowHeight(int row, int w)
	{
		// Unused, hidden and empty rows without an icon take no space; a child-only row takes its
		// child's preferred height with a 1000 pixel cap.
		if (!used[row] || hidden[row])
			return 0;
		if (children[row] != null && texts[row] == null)
			return children[row].getPreferredHeight(w, 1000);
		if ((texts[row] == null || texts[row].length() == 0) && icons[row] == null)
			return 0;
		Label f = fontOf(row);
		int textW = w - 2 * MARGIN - (iconWidth(icons[row]) > 0 ? iconWidth(icons[row]) + GAP : 0);
		// Text is never wrapped narrower than 16 pixels. With no font, width 176 and no icon the
		// text area is 160, a 10-character text is 60 wide, and one 12 pixel line plus GAP gives
		// 16.
		int h = wrap(f, rowText(row), Math.max(textW, 16)).length * lineHeight(f);
		return Math.max(h, iconHeight(icons[row])) + GAP;
	}

	private int titleHeight(int w)
	{
		if (title == null)
			return 0;
		// Title lines plus a GAP above and below.
		return wrap(titleFont, title, w - 2 * MARGIN).length * lineHeight(titleFont) + 2 * GAP;
	}

	public int getPreferredWidth(int maxWidth)
	{
		int w = title != null ? textWidth(titleFont, title) : 0;
		for (int i = 0; i < count; i++)
		{
			if (!used[i] || hidden[i])
				continue;
			int rw;
			// A child-only row contributes its child's preferred width, which already includes the
			// child's margins, before this menu's margins are added.
			if (children[i] != null && texts[i] == null)
				rw = children[i].getPreferredWidth(maxWidth);
			else
			{
				rw = textWidth(fontOf(i), rowText(i));
				if (iconWidth(icons[i]) > 0)
					rw += iconWidth(icons[i]) + GAP;
			}
			w = Math.max(w, rw);
		}
		// The widest of title and rows plus a margin on each side, capped at maxWidth.
		return Math.min(maxWidth, w + 2 * MARGIN);
	}

	public int getPreferredHeight(int width, int maxHeight)
	{
		// Title, GAP, every row, then a final GAP, capped at maxHeight.
		int h = titleHeight(width) + GAP;
		for (int i = 0; i < count; i++)
			h += rowHeight(i, width);
		return Math.min(maxHeight, h + GAP);
	}

	/** Row under the point, -1 for none. */
	public int getItemAt(int px, int py)
	{
		int w = width > 0 ? width : Device.getScreenWidth();
		// Rows are stacked from the title's height plus GAP below y, shifted by the scroll left by
		// the last paint; only selectable rows with a height are returned.
		int ry = y + titleHeight(w) + GAP - scroll;
		for (int i = 0; i < count; i++)
		{
			int h = rowHeight(i, w);
			if (h > 0 && py >= ry && py < ry + h && px >= x && px < x + w && isSelectable(i))
				return i;
			ry += h;
		}
		return -1;
	}

	public void select(int row)
	{
		if (isSelectable(row))
			selected = row;
	}

	// ---- drawing ----

	public void paint(Graphics g)
	{
		paint(g, x, y);
	}

	public void paint(Graphics g, int px, int py)
	{
		int w = width > 0 ? width : Device.getScreenWidth();
		// Zero width takes the screen width; zero height takes the space from py to the bottom of
		// the screen.
		int h = height > 0 ? height : Device.getScreenHeight() - py;
		if (count > 0)
			fixSelection();
		// The clip is saved because clipRect below narrows it to the row area; it is restored
		// before the scroll arrows so they can sit outside that area.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		if (type == 3 || type == 4)
		{
			g.setColor(BOX);
			g.fillRect(px, py, w, h);
			g.setColor(0);
			g.drawRect(px, py, w - 1, h - 1);
		}
		int ty = py + GAP;
		if (title != null)
		{
			String[] lines = wrap(titleFont, title, w - 2 * MARGIN);
			for (int i = 0; i < lines.length; i++)
				drawText(g, titleFont, lines[i], px + w / 2, ty + i * lineHeight(titleFont), Graphics.TOP | Graphics.HCENTER);
			// ty ends at py plus the title height, so rows start one GAP lower; without a title
			// they start at py + 2 * GAP.
			ty += titleHeight(w) - GAP;
		}
		int top = ty + GAP;
		int areaH = py + h - top;
		// keep the selected row in view
		int content = 0;
		int selTop = 0;
		int selH = 0;
		// Scroll moves the least needed to show the selected row: with an area of 100, 200 pixels
		// of rows, the selected row at 120 and 16 high and scroll 0, scroll becomes 136 - 100 =
		// 36. Content that fits resets scroll to 0.
		for (int i = 0; i < count; i++)
		{
			int rh = rowHeight(i, w);
			if (i == selected)
			{
				selTop = content;
				selH = rh;
			}
			content += rh;
		}
		if (content <= areaH)
			scroll = 0;
		else
		{
			if (selTop < scroll)
				scroll = selTop;
			if (selTop + selH > scroll + areaH)
				scroll = selTop + selH - areaH;
		}
		// Negative area heights are clamped to 0 so the clip stays valid when the title fills the
		// menu.
		g.clipRect(px, top, w, Math.max(areaH, 0));
		int ry = top - scroll;
		for (int i = 0; i < count; i++)
		{
			int rh = rowHeight(i, w);
			// Only rows overlapping the visible area are painted, but ry advances for every row so
			// later positions stay right.
			if (rh > 0 && ry + rh > top && ry < top + areaH)
				paintRow(g, i, px, ry, w, rh);
			ry += rh;
		}
		g.setClip(cx, cy, cw, ch);
		// The up arrow sits just above the row area while rows are scrolled off the top; the down
		// arrow sits at the bottom of the area while rows remain below.
		if (scroll > 0 && arrowUp != null)
			arrowUp.paint(g, px + w / 2 - (arrowUp.getWidth() >> 1), top - arrowUp.getHeight());
		if (content > scroll + areaH && arrowDown != null)
			arrowDown.paint(g, px + w / 2 - (arrowDown.getWidth() >> 1), top + areaH - arrowDown.getHeight());
	}

	private void paintRow(Graphics g, int row, int px, int ry, int w, int rh)
	{
		// A child-only row is sized to the row and painted in its place, with none of this menu's
		// highlight or blinking.
		if (children[row] != null && texts[row] == null)
		{
			Menu c = children[row];
			c.setSize(w, rh);
			c.paint(g, px, ry);
			return;
		}
		// A blinking row in its hidden phase draws nothing, not even the highlight.
		if (blinkTimes[row] != null && !blinkVisible(row))
			return;
		boolean sel = row == selected && type != 2;
		if (sel)
		{
			g.setColor(HIGHLIGHT);
			// The highlight is inset 2 pixels at each side and stops one pixel short of the next
			// row.
			g.fillRect(px + 2, ry, w - 4, rh - 1);
		}
		Label f = fontOf(row);
		Object icon = icons[row];
		int iw = iconWidth(icon);
		int textW = w - 2 * MARGIN - (iw > 0 ? iw + GAP : 0);
		String[] lines = wrap(f, rowText(row), Math.max(textW, 16));
		int lh = lineHeight(f);
		int tw = 0;
		for (int i = 0; i < lines.length; i++)
			tw = Math.max(tw, textWidth(f, lines[i]));
		int blockW = tw + (iw > 0 ? iw + GAP : 0);
		int bx;
		// Column 1 puts the icon and text block at the left margin; other columns centre the
		// block, which is the widest wrapped line plus any icon and GAP.
		if (columns[row] == 1)
			bx = px + MARGIN;
		else
			bx = px + (w - blockW) / 2;
		// Text and icon are centred vertically in the row height without its trailing GAP.
		int textTop = ry + (rh - GAP - lines.length * lh) / 2;
		if (icon instanceof Scroller)
			((Scroller) icon).paint(g, bx, ry + (rh - GAP - iconHeight(icon)) / 2);
		else if (icon instanceof Image[] && iw > 0)
			g.drawImage(((Image[]) icon)[0], bx, ry + (rh - GAP - iconHeight(icon)) / 2, Graphics.TOP | Graphics.LEFT);
		int tx = bx + (iw > 0 ? iw + GAP : 0);
		for (int i = 0; i < lines.length; i++)
		{
			// In column 0 without an icon each line is centred on its own; otherwise lines are
			// left-aligned after the icon.
			int lx = columns[row] == 0 && iw == 0 ? px + w / 2 : tx;
			int anchor = columns[row] == 0 && iw == 0 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
			drawText(g, f, lines[i], lx, textTop + i * lh, anchor);
		}
		if (sel && values[row] != null)
		{
			// the value can be changed: arrows at both sides
			int ay = ry + (rh - GAP) / 2;
			// Sprites are used when the left arrow sprite has a width; otherwise the row font
			// draws "<" and ">" near the row edges at the first text line.
			if (arrowLeft != null && arrowLeft.getWidth() > 0)
			{
				arrowLeft.paint(g, px + 4, ay - (arrowLeft.getHeight() >> 1));
				arrowRight.paint(g, px + w - 4 - arrowRight.getWidth(), ay - (arrowRight.getHeight() >> 1));
			}
			else
			{
				drawText(g, f, "<", px + 6, textTop, Graphics.TOP | Graphics.LEFT);
				drawText(g, f, ">", px + w - 6, textTop, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	private boolean blinkVisible(int row)
	{
		int[] t = blinkTimes[row];
		int total = 0;
		// Durations alternate shown, hidden, shown and so on, repeating every total. With {300,
		// 200}: at 650 the time is 150, in the first phase, shown; at 850 it is 350, 50 into the
		// second phase, hidden. A total of 0 or less keeps the row shown.
		for (int i = 0; i < t.length; i++)
			total += t[i];
		if (total <= 0)
			return true;
		int time = blinkTime[row] % total;
		for (int i = 0; i < t.length; i++)
		{
			if (time < t[i])
				return (i & 1) == 0;
			time -= t[i];
		}
		return true;
	}

	private static void drawText(Graphics g, Label f, String s, int px, int py, int anchor)
	{
		// Without a font the text is drawn in white with Graphics.drawString in the current font.
		if (f != null)
			f.drawString(g, s, px, py, anchor);
		else
		{
			g.setColor(0xffffff);
			g.drawString(s, px, py, anchor);
		}
	}
}
