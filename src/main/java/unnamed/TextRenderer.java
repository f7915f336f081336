package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
  /**
   * When set, the list is painted as multi-option items showing their first
   * option, without a cursor highlight.
   */
  public boolean readOnly;

  /** The X-coordinate of the top-left corner of the menu frame. */
  private int originX;

  /** The Y-coordinate of the top-left corner of the menu frame. */
  public int originY;

  /** The width of the menu frame, in pixels. */
  public int width;

  /** The height of the menu frame, in pixels. */
  private int height;

  /**
   * The interior region of the menu frame. This region excludes graphical
   * elements that make up the border of the menu.
   */
  private int leftInset, rightEdge, topInset, contentEnd;

  //
  // Padding (adjustable using "setPadding").

  /** The amount of space in pixels between the border and item text. */
  private int paddingX, paddingY;

  //
  // Offsets of the scroll arrows, relative to the right edge of the
  // content area.

  private int upArrowX, upArrowY, downArrowX, downArrowY;

  //
  // Menu settings.

  private boolean autoSize;

  /** The default fonts for display of the various menu elements. */
  private Font titleFont, itemFont, selectedFont, disabledFont;

  /** The default colours of display of the various menu elements. */
  public int normalColor, itemColor, highlightColor, disabledColor;

  /**
   * Text effect styles (shadow, outline, offset) for the various menu
   * elements. These settings are used when drawing the text.
   */
  private int titleStyle, itemStyle, selectedStyle, disabledStyle;

  private int titleAlign, itemAlign, selectedAlign, disabledAlign;

  /** The title of the current menu, or <code>null</code>. */
  public String title;

  /**
   * An array of text lines. Each index of this array stores a
   * portion of wrapped text that will be displayed in a menu.
   */
  private String[] items;

  /**
   * A plain list of selectable menu item strings.
   *
   * @see TextRenderer#setItems TextRenderer.setItems
   */
  private String[] stringItems;

  /**
   * Identical to {@link TextRenderer#items TextRenderer.items}, except used
   * for items with several options. This field is a two-dimensional array,
   * where the second dimension contains the label followed by the strings
   * for the various options available for a single menu item.
   */
  private String[][] multiItems;

  /**
   * The menus added to the menu system. Each element is a String[] or a
   * String[][] whose first entry holds the menu title.
   */
  private Vector entries;

  /**
   * The indices of the last menu items selected by the player in each menu.
   * This data will be restored to the menu cursor when navigating a menu.
   */
  private byte[] lastSelections;

  /**
   * For each menu, the indices of its disabled items. Disabled menu items
   * will be displayed, but will be unavailable for selection.
   */
  private byte disabledItems[][];
  
  /**
   * For each menu, pairs of item index and the menu that item opens
   * (-2 goes back).
   */
  private byte[][] keyValues;

	/**
	 * For each menu, the selected option index of each multi-option item.
	 */
	private byte[][] optionValues;
	
   /** The index of the menu currently shown. */
   public int currentMenu;

   /** The number of menus added. */
   private int entryCount;

   /**
    * The menu hierarchy stack. This array stores the indices of previously
    * selected menus, which allows the player to navigate backwards in
    * menus.
    *
    * @see TextRenderer#goBack TextRenderer.goBack
    */
   private byte[] history;

   private int historyHead, historyTail;

  /** The index of the first menu item drawn in the menu frame. */
  private int scrollOffset;

  /** The total number of menu items. */
  private int itemCount;

  /** The number of menu items that fit inside the frame. */
  public int visibleCount;

  /**
   * The amount of spacing in pixels between menu items in the list or
   * between the title and the item list.
   */
  public int lineGap;

  /**
   * The menu display mode (0 text, 1 list, 2 multi-option list). This
   * determines how the menu is drawn to the screen.
   */
  private int mode;

  /** The menu cursor position. */
  public int cursor;

  /** Set when the menu content changed and must be fully redrawn. */
  public boolean dirty;

  /**
   * A flag indicating if the menu needs to be completely redrawn. This is
   * usually only used internally.
   *
   * @see TextRenderer#paint TextRenderer.paint
   */
  private boolean pendingRedraw;

  /**
   * A bit mask of the menu frame sections that are to be redrawn. This is
   * usually only used internally.
   *
   * @see TextRenderer#paint TextRenderer.paint
   */
  private int repaintFlags;

  /**
   * Set to <code>true</code> if the cursor should wrap around between the
   * end and beginning of a menu.
   */
  public boolean wrapList;

  /**
   * Set to <code>true</code> if scrolling text should wrap around between
   * the end and beginning.
   */
  public boolean wrapItems;

   private Image topLeft, topFill, topRight;
   private Image leftFill, middleFill, rightFill;
   private Image bottomLeft, bottomFill, bottomRight;

   public Image upArrow, downArrow;

  /**
   * System face, plain style, small size, shared by every menu element.
   */
  public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public TextRenderer() {
    initialize();
  }

/**
 * Only the entry list is reset. Option values, mappings, disabled items and saved cursors stay
 * keyed by menu index.
 */
public final void clearEntries() {
         entries.removeAllElements();
         entryCount = 0;
}


  private void initialize() {
		entries = new Vector();
		// Per-menu tables have 32 slots, so menu indices run 0 to 31. History holds 16 entries.
		optionValues = new byte[32][];
		keyValues = new byte[32][];
		disabledItems = new byte[32][];
		lastSelections = new byte[32];
		history = new byte[16];

      clearEntries();

    initTitleFont(2);
    initItemFont(3);

    initSelectedFont(3);

    initDisabledFont(3);

    normalColor = 0xffffff;
    itemColor = 0xc0c0c0;
    highlightColor = 0xffff00;
    disabledColor = 0x303030;

    titleStyle = 0x3;
    itemStyle = 0x2;
    selectedStyle = 0x7;
    disabledStyle = 0x0;

    lineGap = 2;

    setSize(96, 128);
  }
  
  public final int getValue(int menu, int id)
  {
	  return optionValues[menu][id];
  }

  public final void setValue(int menu, int id, int value)
  {
	  optionValues[menu][id] = (byte) value;
  }
  
  public final byte[] getValues(int page)
  {
	  return optionValues[page];
  }

  public final void setValues(int page, byte[] values)
  {
	  // The array is stored as given, not copied, so later writes through either reference are
	  // shared.
	  optionValues[page] = values;
  }

  /**
   * flags is ignored; every element uses the shared default font.
   */
  private void initTitleFont(int flags) {
    titleFont = getDefaultFont();
  }

  public final void initItemFont(int flags) {
    itemFont = getDefaultFont();
  }
  
  public final void initSelectedFont(int flags) {
    selectedFont = getDefaultFont();
  }
  
  private void initDisabledFont(int flags) {
    disabledFont = getDefaultFont();
  }

	/**
	 * The height down to the bottom of the frame, including the bottom border.
	 */
	public final int getContentHeight()
	{
		if (bottomFill == null)
		{
			return contentEnd;
		} else
		{
			return contentEnd + bottomFill.getHeight();
		}
	}

  public final void setOrigin(int x, int y) {
    originX = x;
    originY = y;
  }

  public final void setSize(int width, int height) {
    this.width = width;
    this.height = height;

    computeBounds();
  }

  /**
   * Sets whether the menu should automatically adjust its size (by
   * increasing its height) during layout.
   *
   * @param flag <code>true</code> if the menu is auto-sizing.
   */
  public final void setAutoSize(boolean flag) {
    autoSize = flag;

    computeBounds();
  }

  /**
   * Sets the menu cursor position.
   *
   * @param index the cursor position.
   */
  public final void setCursor(int index) {
    cursor = index;

    // Only a cursor beyond the first page scrolls, and the offset is clamped to the last full
    // page. With 10 items, 4 visible and cursor 8, the offset is 6.
    if (cursor >= visibleCount) {
      if (cursor <= itemCount - visibleCount) {
        scrollOffset = cursor;
      } else {
        scrollOffset = itemCount - visibleCount;
      }
    }

    // A disabled target moves the cursor down to the next enabled item.
    if (!isEnabled(currentMenu, cursor)) {
      moveCursorDown();
    }
  }

  private final void moveCursorDown() {
    int start = cursor;
    int startOffset = scrollOffset;
    do {
      // At the last item the cursor stays put unless wrapList is set, which jumps to the top and
      // resets scrolling. The loop passes over disabled items.
      if (cursor < itemCount - 1) {
        ++cursor;
      } else if (wrapList) {
        cursor = 0;
        scrollOffset = 0;
      } else {
        // No enabled item below and no wrapping: the cursor stays where it was.
        cursor = start;
        scrollOffset = startOffset;
        return;
      }

      // Scrolls one step when the cursor moves just past the bottom of the visible window.
      if (cursor - scrollOffset == visibleCount) {
        ++scrollOffset;
      }

    } while (!isEnabled(currentMenu, cursor));

  }

  private final void moveCursorUp() {
    int start = cursor;
    int startOffset = scrollOffset;
    do {
      if (cursor > 0) {
        --cursor;
      } else if (wrapList) {
        // Wrapping to the bottom scrolls to the last full page, or to 0 when everything fits.
        cursor = itemCount - 1;
        scrollOffset = (itemCount > visibleCount) ?
          itemCount - visibleCount : 0;
      } else {
        // No enabled item above and no wrapping: the cursor stays where it was.
        cursor = start;
        scrollOffset = startOffset;
        return;
      }

      // Scrolls one step when the cursor moves just above the window.
      if (cursor == scrollOffset - 1) {
        --scrollOffset;
      }

    } while (!isEnabled(currentMenu, cursor));
  }

  /**
   * A menu with no disabled list has every item enabled.
   */
  private boolean isEnabled(int menu, int index) {
    if (disabledItems[menu] != null) {
      for (int i = 0; i < disabledItems[menu].length; ++i) {
        if (disabledItems[menu][i] == index) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Enables or disables a menu item for selection.
   *
   * @param menu the menu index.
   * @param id the menu item index to disable / enable.
   * @param flag <code>true</code> to enable the menu item.
   */
  public final void setDisabled(int menu, int id, boolean flag) {
    // true enables the item by taking it off the disabled list.
    if (flag) {
      removeDisabled(disabledItems, menu, id);
    } else {
      addDisabled(disabledItems, menu, id);
    }
  }

  /**
   * Pairs are stored flat as id then value. The first pair with a matching id wins, and -1 means
   * no mapping.
   */
  public final int getMappedValue(int page, int id)
  {
      if (keyValues[page] != null)
      {
          for (int i = 0; i < keyValues[page].length; i += 2)
          {
              if (keyValues[page][i] == id)
              {
                  return keyValues[page][i + 1];
              }
          }
      }
      return -1;
  }

  /**
   * Ids and values are stored as bytes, so only -128 to 127 survive the cast.
   */
  public final void putMapping(int page, int id, int value)
  {
      if (keyValues[page] == null)
      {
          keyValues[page] = new byte[2];
          keyValues[page][0] = (byte) id;
          keyValues[page][1] = (byte) value;
          return;
      }
      for (int i = 0; i < keyValues[page].length; i += 2)
      {
          if (keyValues[page][i] == id)
          {
              keyValues[page][i + 1] = (byte) value;
              return;
          }
      }
      byte[] n = new byte[keyValues[page].length + 2];
      for (int i = 0; i < keyValues[page].length; i++)
      {
          n[i] = keyValues[page][i];
      }
      n[n.length - 2] = (byte) id;
      n[n.length - 1] = (byte) value;

      keyValues[page] = n;
  }

  public final void selectCurrent()
  {
      int id;

      // A mapped value of -2 means back; any other value is opened as a menu index. Unmapped items
      // give -1.
      if ((id = getMappedValue(currentMenu, cursor)) == -2)
      {
          goBack();
      } else
      {
          openMenu(id);
      }
  }

  /**
   * Adds the index once, ignoring repeats. The array grows by one element per new index.
   */
  private static void addDisabled(byte[][] table, int menu,
		int index) {
	if (table[menu] == null) {
		table[menu] = new byte[1];
		table[menu][0] = (byte)index;
		return;
	}
	for (int i = 0; i < table[menu].length; i++) {
		if (table[menu][i] == index) {
			return;
		}
	}

	byte n[] = new byte[table[menu].length + 1];
	for (int i = 0; i < table[menu].length; i++) {
		n[i] = table[menu][i];
	}
	n[n.length - 1] = (byte)index;
	table[menu] = n;
}

	/**
	 * Removes the first match and shrinks the array by one; an absent index or menu changes
	 * nothing. Entries before the match keep their place and later ones shift left by one.
	 */
	private static void removeDisabled(byte[][] table, int menu,
			int index) {
		if (table[menu] != null) {
			for (int i = 0; i < table[menu].length; i++) {
				if (table[menu][i] == index) {
					byte n[] = new byte[table[menu].length - 1];
					int pos = 0;
					for (int a = 0; a < i; a++) {
						n[pos] = table[menu][pos];
						pos++;
					}
					pos = i;
					for (int a = i; a < n.length; a++) {
						n[pos] = table[menu][pos + 1];
						pos++;
					}
					table[menu] = n;
					break;
				}
			}
		}
	}

  /**
   * Sets the amount of whitespace between the menu frame and the menu text.
   * This determines the fixed interior space of the menu frame.
   *
   * @param w the x-component of the padding.
   * @param h the y-component of the padding.
   */
  public final void setPadding(int w, int h) {
    paddingX = w;
    paddingY = h;
  }

  private void setTopImage(Image fill) {
    topLeft = null;
    topFill = fill;
    topRight = null;
  }

  private void setMiddleImage(Image fill) {
    leftFill = null;
    middleFill = fill;
    rightFill = null;
  }

  private void setBottomImage(Image fill) {
    bottomLeft = null;
    bottomFill = fill;
    bottomRight = null;
  }

  private void setTopImages(Image immLeft, Image immFill, Image immRight) {
    topLeft = immLeft;
    topFill = immFill;
    topRight = immRight;
  }

  private void setMiddleImages(Image left, Image middle, Image right) {
    leftFill = left;
    middleFill = middle;
    rightFill = right;
    computeBounds();
  }

  private void setBottomImages(Image left, Image middle, Image right) {
    bottomLeft = left;
    bottomFill = middle;
    bottomRight = right;
  }

  /**
   * The array lists the nine frame pieces row by row: top left, fill, right, then the middle row,
   * then the bottom row. null clears them all.
   */
  public final void setImages(Image[] array) {
    if (array == null) {
      setTopImage(null);
      setMiddleImage(null);
      setBottomImage(null);
    } else {
      setTopImages(array[0], array[1], array[2]);
      setMiddleImages(array[3], array[4], array[5]);
      setBottomImages(array[6], array[7], array[8]);
    }
  }

  /**
   * -1 means every section must be repainted.
   */
  public final int getPendingFlags() {
    return (pendingRedraw || dirty) ? -1 : repaintFlags;
  }
  
  public final void setText(String str) {
	    stringItems = null;
	    multiItems = null;
	    // Text wraps to the interior width less the horizontal padding.
	    items = wrapText(str, rightEdge - leftInset - paddingX, itemFont);

	    if (str != null) {
	      mode = 0;
	      layout();
	    } else {
	      items = null;
	    }

	    dirty = true;
	  }

	  private void setItems(String[] list) {
	    items = null;
	    multiItems = null;
	    stringItems = list;

	    if (list != null) {
	      mode = 1;
	      layout();
	    }

	    dirty = true;
	  }

	  public final void setMultiItems(String[][] list) {
	    items = null;
	    stringItems = null;
	    multiItems = list;

	    if (list != null) {
	      mode = 2;
	      layout();
	    }

	    dirty = true;
	  }

      public final void addEntry(String menuTitle, String entry) {
          String items[] = new String[1];
          items[0] = entry;
          addEntries(menuTitle, items);
      }

      public final void addEntries(String menuTitle, String entries[]) {
          String items[][] = new String[1][];
          items[0] = entries;
          addMultiEntry(menuTitle, items);
      }

      public final void addMultiEntry(String menuTitle, String items[][]) {
          if (items.length > 1)
          {
              // The entry is stored as a String[][] whose first row holds only the title, followed
              // by a copy of each row as label then options.
              String n[][] = new String[1 + items.length][];
              n[0] = new String[1];
              n[0][0] = menuTitle;
              // Every multi-option row starts on option 1. In demo mode the first row of menu 6
              // starts on option 0.
              optionValues[entryCount] = new byte[items.length];
              for (int s = 0; s < items.length; s++)
              {
                  n[s + 1] = new String[items[s].length];
                  for (int in = 0; in < items[s].length; in++)
                  {
                      n[s + 1][in] = items[s][in];
                  }
                  optionValues[entryCount][s] = 1;
                  if (IntroScreen.isDemoMode())
                  {
                      if (entryCount == 6 && s == 0)
                      {
                          optionValues[entryCount][s] = 0;
                      }
                  }
              }
              // A menu's index is its position in entries, equal to entryCount before the add.
              entries.addElement(n);
              entryCount++;
          } else
          {
              // A single row becomes a String[] of the title followed by its strings. addEntry and
              // addEntries always end here.
              String n[] = new String[1 + items[0].length];
              n[0] = menuTitle;
              for (int i = 0; i < items[0].length; i++)
              {
                  if (items[0].length > 1)
                  {
                      n[i + 1] = items[0][i];
                  } else
                  {
                      n[i + 1] = items[0][0];
                  }
              }
              entries.addElement(n);
              entryCount++;
          }
      }
  

  public final void openMenu(int menu) {
    showMenu(menu, true);
  }

  /**
   * Displays a submenu.
   *
   * @param menu the menu index.
   * @param flag set to <code>true</code> if the current menu should be pushed
   *             onto the menu hierarchy stack.
   */
  public final void showMenu(int menu, boolean flag) {
			dirty = false;
			if (flag) {

				// History is a 16-slot ring buffer. Head advances and wraps to 0. When head lands
				// on tail, the oldest entry is dropped by advancing tail, so at most 15 menus are
				// remembered.
				historyHead++;
				if (historyHead == history.length) {
					historyHead = 0;
				}
				if (historyHead == historyTail) {
					historyTail++;
				}
				if (historyTail == history.length) {
					historyTail = 0;
				}
				// The menu being left is stored at the new head. Its cursor is kept in
				// lastSelections so that coming back can restore it.
				history[historyHead] = (byte) currentMenu;
				lastSelections[currentMenu] = (byte) cursor;
			}

			currentMenu = menu;
			if (entries.elementAt(menu) instanceof String[][]) {
				
				String[][] items = (String[][]) entries.elementAt(menu);
				// The menu and title are assigned before setMultiItems or setItems, so layout sees
				// the new title and disabled items when it picks the default cursor.
				title = items[0][0];
				String[][] temp = new String[items.length - 1][];
				System.arraycopy(items, 1, temp, 0, temp.length);
				setMultiItems(temp);
			} else {
				String[] items = (String[]) entries.elementAt(menu);
				title = items[0];
				String[] temp = new String[items.length - 1];
				System.arraycopy(items, 1, temp, 0, temp.length);
				// A plain entry with several strings becomes a selectable list. A single string is
				// shown as wrapped text in mode 0.
				if (temp.length > 1) {
					setItems(temp);
				} else {
					setText(temp[0]);
				}
			}

            // Menus 9 and 10 keep the cursor chosen by layout instead of the one saved when they
            // were last left.
            if (currentMenu != 9 && currentMenu != 10)
            {
                setCursor(lastSelections[menu]);
            }
			
			dirty = true;
  }

    /**
     * Leaves the history empty, with slot 0 holding menu 0.
     */
    public final void resetHistory()
    {
      historyTail = 0;
      historyHead = 0;
      history[0] = 0;
    }

  /**
   * Scrolls the text down, or moves the cursor down in list menus.
   */
	public final void scrollDown() {
		if (mode == 0) {
				if (scrollOffset < itemCount - visibleCount) {
					scrollOffset++;
				} else if (wrapItems) {
					scrollOffset = 0;
				}
		} else {
			moveCursorDown();
		}
		// This replaces any other pending bits with the middle-fill bit alone.
		repaintFlags = 16;
	}

	public final void scrollUp() {
		if (mode == 0) {
				if (scrollOffset > 0) {
					scrollOffset--;
				} else if (wrapItems) {
					scrollOffset = (itemCount > visibleCount) ?
						itemCount - visibleCount : 0;
				}
		} else {
			moveCursorUp();
		}
		repaintFlags = 16;
	}

	/**
	 * Called when going to a previous menu depth level.
	 */

	public final void goBack() {
		// Head equal to tail means the history is empty and nothing happens. A stored 0 reopens
		// menu 1 instead of menu 0.
		if (historyHead != historyTail) {
				if (history[historyHead] != 0)
				{
					showMenu(history[historyHead], false);
				} else
				{
					showMenu(1, false);
				}
				// The entry is popped after showing it, head wrapping back to the last slot.
				// showMenu gets false here, so going back never pushes.
				historyHead--;
				if (historyHead < 0) {
					historyHead = history.length - 1;
				}
		}
	}

		public final boolean incrementOption() {
			// Only rows that have an option value change; otherwise nothing happens and false is
			// returned.
			if (optionValues[currentMenu] != null && optionValues[currentMenu].length > cursor) {
				// The last option index is length - 2 because index 0 holds the label. A label
				// with three options has length 4 and options 0 to 2; past the last, it wraps to
				// 0.
				if (optionValues[currentMenu][cursor] < (multiItems[cursor].length - 2))
				{
					optionValues[currentMenu][cursor]++;
				}
				else
				{
					optionValues[currentMenu][cursor] = 0;
				}
				// 16 is the middle-fill bit, so the interior and items are redrawn but not the
				// border.
				repaintFlags = 16;
				return true;
			}
			return false;
	}
		public final boolean decrementOption() {
			if (optionValues[currentMenu] != null && optionValues[currentMenu].length > cursor) {
				if (optionValues[currentMenu][cursor] > 0)
				{
					optionValues[currentMenu][cursor]--;
				}
				else
				{
					// Below 0 wraps to the last option.
					optionValues[currentMenu][cursor] = (byte) (multiItems[cursor].length - 2);
				}
				repaintFlags = 16;
				return true;
			}
			return false;
	  }

  public final int getOption() {
         return optionValues[currentMenu][cursor];
  }

  private void layout() {
    scrollOffset = 0;

	itemCount = (mode == 1) ? stringItems.length :
		(mode == 2) ? multiItems.length : items.length;

    if (autoSize) {
      // Auto-size makes room for every item plus one spare row and the title. It then drops whole
      // rows until the result fits the height, and finally leaves room for the bottom border.
      contentEnd = topInset +
        (itemCount + 1) * (itemFont.getHeight() + lineGap);

      if (title != null) {
        contentEnd += titleFont.getHeight() + lineGap;
      }

      while (contentEnd > height) {
        contentEnd -= itemFont.getHeight() + lineGap;
      }

      if (bottomFill != null) {
        contentEnd -= bottomFill.getHeight();
      }
    }

    if (title == null) {
      // Counts the rows that fit between the top border and contentEnd, less padding, the title
      // row and a 3-pixel margin. With 12-pixel fonts, gap 2, contentEnd 98, a title and no border
      // or padding: (98 - 12 - 2 - 3) / 14 = 5.
      visibleCount = (contentEnd - topInset - paddingY - 3) /
        (itemFont.getHeight() + lineGap);
    } else {
      visibleCount = (contentEnd - topInset - paddingY -
        titleFont.getHeight() - lineGap - 3) /
        (itemFont.getHeight() + lineGap);
    }

    // The cursor is placed once the new items are counted and sized.
    if (title != null) {
      // Confirmation prompts with these titles start on the second item.
      if (title.equals(AppState.getText(71)) || title.equals(AppState.getText(72))) {
        setCursor(1);
      } else {
        setCursor(0);
      }
    } else {
      setCursor(0);
    }
  }

  /**
   * The interior excludes the border images. Left and right fills narrow it, the top fill sets its
   * top, and the bottom fill lifts its end above the frame height.
   */
  private final void computeBounds() {
    leftInset = (leftFill != null) ? leftFill.getWidth() : 0;
    rightEdge = (rightFill != null) ?
      width - rightFill.getWidth() : width;
    topInset = (topFill != null) ? topFill.getHeight() : 0;
    contentEnd = (bottomFill != null) ?
      height - bottomFill.getHeight() : height;
  }

  private static int alignOffsetSign(int alignment) {
      switch (alignment) {
          case 1:
              return -1;
          case 2:
              return 1;
          default:
              return 0;
      }
  }

  /**
   * Baseline Graphics anchors that match the sign from alignOffsetSign.
   */
  private static int getAnchor(int index) {
    switch (index) {
      case 1:  return Graphics.BASELINE | Graphics.LEFT;
      case 2:  return Graphics.BASELINE | Graphics.RIGHT;
      default: return Graphics.BASELINE | Graphics.HCENTER;
    }
  }

    private static Font getDefaultFont() {
        return defaultFont;
    }

  public final void paint(Graphics graphics) {
	  
	// Forcing mode 0 sends the item loop below into the multi-option branch. That branch draws
	// each label with its first option and no highlight.
	if (readOnly) {
	  mode = 0;
	}
	
    // Nothing is drawn unless a full redraw is pending or some section bits are set.
    if (!pendingRedraw && !dirty && repaintFlags == 0) {
      return;
    }

    // A full redraw sets every bit. Bits 0-2 are the top left, fill and right pieces, 3-5 the
    // middle left, fill and right, and 6-8 the bottom row.
    if (pendingRedraw || dirty) {
      repaintFlags = -1;
    }

    final int itemRowSize = itemFont.getHeight() + lineGap;
    final int titleRowSize =
      (title != null) ? titleFont.getHeight() + lineGap : 0;

    int yPos;
    int drawCount =
      (itemCount < visibleCount) ? itemCount : visibleCount;

    // Shrinks the content area by half an item row for this paint only. The end of paint adds it
    // back, so any return placed after this point must restore it too.
    contentEnd -= itemRowSize >> 1;

    //
    // Draw the top layer of the menu frame.

    if ((repaintFlags & 0x7) != 0) {  // 111b
      if ((repaintFlags & 0x1) != 0 && topLeft != null) {  // 001b
        graphics.drawImage(topLeft, originX, originY, Graphics.TOP | Graphics.LEFT);
      }
      if ((repaintFlags & 0x2) != 0 && topFill != null) {  // 010b
        // The top fill is tiled between the corner pieces, so topLeft and topRight must both be
        // set whenever topFill is.
        int xPos = topLeft.getWidth();
        int xEnd = width - topRight.getWidth();
        int imageWidth = topFill.getWidth();

        while (xPos < xEnd) {
          graphics.drawImage(topFill, originX + xPos, originY,
            Graphics.TOP | Graphics.LEFT);
          xPos += imageWidth;
        }
      }
      if ((repaintFlags & 0x4) != 0 && topRight != null) {  // 100b
        graphics.drawImage(topRight,
          originX + width - topRight.getWidth(), originY,
          Graphics.TOP | Graphics.LEFT);
      }
    }

    //
    // Draw the middle layer of the menu frame.

    if ((repaintFlags & 0x38) != 0) {  // 111000b
      if ((repaintFlags & 0x8) != 0 && leftFill != null) {  // 001b
        int imageHeight = leftFill.getHeight();
        yPos = topInset;

        while (yPos < contentEnd) {
          graphics.drawImage(leftFill, originX, originY + yPos,
            Graphics.TOP | Graphics.LEFT);
          yPos += imageHeight;
        }
      }
      if ((repaintFlags & 0x20) != 0 && rightFill != null) {  // 010b
        int imageHeight = rightFill.getHeight();
        yPos = topInset;

        while (yPos < contentEnd) {
          graphics.drawImage(rightFill, originX + rightEdge, originY + yPos,
            Graphics.TOP | Graphics.LEFT);
          yPos += imageHeight;
        }
      }
      if ((repaintFlags & 0x10) != 0 && middleFill != null) {  // 100b
        int imageWidth = middleFill.getWidth();
        int imageHeight = middleFill.getHeight();
        int yPos2 = topInset;

        while (yPos2 < contentEnd) {
          int xPos = leftInset;
          while (xPos < rightEdge) {
            GameManager.drawRegion(graphics, middleFill, 0, 0,
              rightEdge - leftInset, contentEnd - topInset, 0,
              originX + xPos, originY + yPos2,
              Graphics.TOP | Graphics.LEFT);
            xPos += imageWidth;
          }
          yPos2 += imageHeight;
        }
      }
    }

    //
    // Draw the bottom layer of the menu frame.

    if ((repaintFlags & 0x1c0) != 0) {  // 111000000b
      if ((repaintFlags & 0x40) != 0 && bottomLeft != null) {  // 001b
        graphics.drawImage(bottomLeft, originX, originY + contentEnd,
          Graphics.TOP | Graphics.LEFT);
      }
      if ((repaintFlags & 0x80) != 0 && bottomFill != null) {  // 010b
        // The bottom fill is tiled between its corners, so bottomLeft and bottomRight must both be
        // set whenever bottomFill is.
        int xPos = bottomLeft.getWidth();
        int xEnd = width - bottomRight.getWidth();
        int imageWidth = bottomFill.getWidth();

        while (xPos < xEnd) {
          graphics.drawImage(bottomFill, originX + xPos, originY + contentEnd,
            Graphics.TOP | Graphics.LEFT);
          xPos += imageWidth;
        }
      }
      if ((repaintFlags & 0x100) != 0 && bottomRight != null) {  // 100b
        graphics.drawImage(bottomRight,
          originX + width - bottomRight.getWidth(), originY + contentEnd,
          Graphics.TOP | Graphics.LEFT);
      }
    }

    //
    // Draw the menu items.

    int xOffset = ((rightEdge - leftInset - paddingX) >> 1) - 1;
    yPos = originY;

    yPos += 3;

    if (title != null) {
      // Text is anchored on its baseline, so the font height is added before the line is drawn.
      yPos += titleFont.getHeight();

      graphics.setFont(titleFont);

      // xOffset is half the padded interior width less one. Align 1 moves text that far left of
      // centre and align 2 that far right; 96 pixels wide with no borders or padding gives 47.
      drawStyledText(graphics, title,
    		  originX + (width >> 1) + alignOffsetSign(titleAlign) * xOffset,
          yPos, getAnchor(titleAlign),  normalColor, 0, titleStyle);

      yPos += titleRowSize;
    } else {
      yPos += topInset + itemRowSize;
    }

		for (int t = scrollOffset; t < scrollOffset + drawCount; t++) {
			int drawLayer = 1; 
			if (readOnly || mode != 0) {
				if (mode == 1) {
					String s = stringItems[t];
					if (s == null) {
						break;
					}
					
					// Text 167 blinks
					if (AppState.texts != null && s.equals(AppState.texts[167])) {
						
						// Text 167 is hidden on frames 5 to 9 of every 10, which makes it blink.
						if ((AppState.frameCount % 10) < 5) {
							drawLayer = 0;
						}
					}

					if (cursor == t) {
						graphics.setFont(selectedFont);
						if (drawLayer == 1)
                            drawStyledText(graphics, s, originX
									+ (width >> 1)
									+
                                    alignOffsetSign(selectedAlign) * xOffset,
									yPos, getAnchor(selectedAlign), highlightColor, 0,
                                    selectedStyle);
					} else if (!isEnabled(currentMenu, t)) {
						graphics.setFont(disabledFont);

						if (drawLayer == 1)
                            drawStyledText(graphics, s, originX
									+ (width >> 1)
									+
                                    alignOffsetSign(disabledAlign) * xOffset,
									yPos, getAnchor(disabledAlign), disabledColor, 0,
                                    disabledStyle);
					} else {
						graphics.setFont(itemFont);
						if (drawLayer == 1)
                            drawStyledText(graphics, s, originX
									+ (width >> 1)
									+
                                    alignOffsetSign(itemAlign) * xOffset,
									yPos, getAnchor(itemAlign), itemColor, 0,
                                    itemStyle);
					}
				} else {
					// Starting at 1 left-aligns the label. The option then uses 2 and is
					// right-aligned, so at most a label and one option are drawn per row.
					int line = 1;
					String s = multiItems[t][0];
					for (int i = 0; i < 2; i++) {
						if (s == null) {
							break;
						}
						if (readOnly || cursor != t) {
							if (!isEnabled(currentMenu, t)) {
								graphics.setFont(disabledFont);

                            drawStyledText(graphics, s, originX
										+ (width >> 1)
										+
                                        alignOffsetSign(line) * xOffset,
										yPos, getAnchor(line), disabledColor,
                                        0, disabledStyle);
							} else {

								graphics.setFont(itemFont);
								ScreenSet titleScreen = GameManager
										.getTitleScreen();
								// On screen 11 the label is nudged 3 pixels left and the option 3
								// pixels right.
								if (titleScreen != null
										&& titleScreen.screen == 11) {
									int tempX = originX + (width >> 1)
											+ alignOffsetSign(line) * xOffset;
									if (line == 1) {
										tempX -= 3;
									} else if (line == 2) {
										tempX += 3;
									}
                                    drawStyledText(graphics, s, tempX, yPos,
											getAnchor(line), itemColor, 0,
                                            itemStyle);
								} else {
                                    drawStyledText(graphics, s, originX
											+ (width >> 1)
											+
                                            alignOffsetSign(line) * xOffset,
											yPos, getAnchor(line), itemColor, 0,
                                            itemStyle);
								}
							}
						} else {
							graphics.setFont(selectedFont);

                        drawStyledText(graphics, s, originX
									+ (width >> 1)
									+
                                    alignOffsetSign(line) * xOffset,
									yPos, getAnchor(line), highlightColor, 0,
                                    selectedStyle);
						}
						if (multiItems[t].length >= 2) {
							line++;
						} else {
							break;
						}
						if (readOnly) {
							s = multiItems[t][1];
						} else {
							// Options follow the label at index 0, so selected option n sits at
							// index n + 1.
							s = multiItems[t][optionValues[currentMenu][t] + 1];
						}
					}
				}
			} else {
				
				String s = items[t];
				if (s == null) {
						break;
				}
				
				graphics.setFont(itemFont);

				if (drawLayer == 1) {
				drawStyledText(graphics, s, originX
						+ (width >> 1)
						+ alignOffsetSign(itemAlign) * xOffset, yPos,
						getAnchor(itemAlign), itemColor, 0, itemStyle);
					}
			}
			yPos += itemRowSize;
		}

      if (itemCount > visibleCount) {
        // Arrows appear when the list can wrap, or when items remain below the window (down) or
        // above it (up).
        boolean canWrap = ((mode == 1 || mode == 2) && wrapList) ||
          (mode == 0 && wrapItems);

        if (downArrow != null &&
            (canWrap || itemCount - scrollOffset > visibleCount)) {
          graphics.drawImage(downArrow,
            originX + downArrowX + rightEdge, originY + downArrowY + contentEnd,
            Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (upArrow != null && (canWrap || scrollOffset > 0)) {
          graphics.drawImage(upArrow,
            originX + upArrowX + rightEdge, originY + upArrowY + topInset,
            Graphics.TOP | Graphics.RIGHT);
        }
      }

    dirty = false;
    repaintFlags = 0;

    contentEnd += itemRowSize >> 1;
  }
  
  public static final void drawText(final Graphics g, final String string,
			final int x, final int y, final int anchor, int color, int effect)
	{
		// Style 3 combines the shadow and the outline.
		drawStyledText(g, string, x, y, anchor, color, effect, 3);
	}

	/**
	 * Style 4 shifts everything up-left one pixel and 8 down-right. Style 1 draws a shadow 2
	 * pixels right at three heights, and 2 draws an outline at six neighbouring positions, both in
	 * oColor. The text itself is drawn last in renderColor, on top. A null string draws nothing.
	 */
	public static final void drawStyledText(final Graphics g,
			final String string, int x, int y, final int anchor,
			final int renderColor, final int oColor, final int style)
			
	{
		if (string == null)
		{
			return;
		}

		// shadow and outline colour
		g.setColor(oColor);

		if ((style & 4) != 0)
		{
			y -= 1;
			x -= 1;
		}
		if ((style & 8) != 0)
		{
			y += 1;
			x += 1;
		}

		if ((style & 1) != 0)
		{
			g.drawString(string, x + 2, y, anchor);
			g.drawString(string, x + 2, y + 1, anchor);
			g.drawString(string, x + 2, y + 2, anchor);
		}

		// render border
		if ((style & 2) != 0)
		{
			g.drawString(string, x - 1, y - 1, anchor);
			g.drawString(string, x + 1, y - 1, anchor);

			g.drawString(string, x - 1, y, anchor);
			g.drawString(string, x + 1, y, anchor);

			g.drawString(string, x - 1, y + 1, anchor);
			g.drawString(string, x + 1, y + 1, anchor);
		}

		// render text
		g.setColor(renderColor);
		g.drawString(string, x, y, anchor);

	}
	  /**
	   * Splits text at spaces into lines narrower than width, each word keeping its trailing
	   * space. '\r' is dropped and '\n' ends a line; null yields null.
	   */
	  private static String[] wrapText(String str, int width, Font font) {
		    if (str == null) {
		      return null;
		    }

		    Vector lines = new Vector();
		    StringBuffer inBuf = new StringBuffer();
		    StringBuffer outBuf = new StringBuffer();

		    int outBufWidth = 0;
		    int strLength = str.length();

		    for (int t = 0; t < strLength; ++t) {

		      char c;
		      if ((c = str.charAt(t)) != '\n' && c != '\r') {
		        inBuf.append(c);

		      }

		      if (c == ' ' || c == '\n' || c == '\r' || t == strLength - 1 ||
		          (outBufWidth == 0 && font.stringWidth(inBuf.toString()) > width)) {
		        String newStr = inBuf.toString();
		        inBuf.delete(0, inBuf.length());

		        int newWidth;
		        // A line is flushed when adding the next word would reach the width, so that word
		        // starts the next line.
		        if ((newWidth = font.stringWidth(newStr)) + outBufWidth >= width) {

		          lines.addElement(outBuf.toString());
		          outBuf.setLength(0);
		          outBufWidth = 0;
		        }

		        outBuf.append(newStr);
		        outBufWidth += newWidth;

		        // The final character and '\n' always close the current line.
		        if (t == strLength - 1 || c == '\n') {
		          lines.addElement(outBuf.toString());
		          outBuf.setLength(0);
		          outBufWidth = 0;
		        }
		      }
		    }

		    String temp[] = new String[lines.size()];
		    lines.copyInto(temp);

		    return temp;
		  }
}
