/*
 * Callbacks through which Layer hands each screen's loading, menu building, input, updates and
 * drawing to the game. Layer loads a slot through getLoadSteps and loadSlotStep, then builds a
 * menu screen through buildSection phases 0, 1 and 2 around its title, rows and soft keys, then
 * calls onScreenChange.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What the menu engine (Layer) asks of the game: one callback per thing it needs.
 * GameData implements it.
 */
public interface GameListener
{
  void markReset();

  /**
   * Layer reads the result: -2 follows the screen's next target, -3 goes back, and a positive
   * value runs that command.
   */
  int updateScreen(int screen, int elapsed);

  void paintScreen(int screen, Graphics g);

  void onScreenChange(int screen, int state, Menu menuView);

  void onInputEvent(int screen, int key, int action);

  boolean isFeatureEnabled(int feature);

  void paintWithMenu(int screen, Graphics g, Menu menuView);

  void onCommand(int screen, int command);

  String getLabelText(int section, int textId, int item);

  void buildSection(int screen, Menu menuView, int phase);

  boolean isItemVisible(int item);

  int getLoadSteps(int slot);

  void loadSlotStep(int slot, int step);

  void releaseResources(int slot, int step);

  void onFocusChange(int screen, boolean stopped);

  /**
   * Layer passes 2 when leaving a screen and 1 after entering one.
   */
  void onItemChanged(int screen, int item);

  void setMenuLayout(int screen, Menu menuView, int columns, int rows, int style);

  void setTextTitle(int screen, Menu menuView, String text, Scroller icon, int style);

  void setSoftKeyCommand(int screen, Menu menuView, int command, int slot);

  void addLabeledItem(int screen, Menu menuView, int index, int column, String text, Scroller icon, Image[] images, int style);

  void addDetailedItem(int screen, Menu menuView, int index, String text, Scroller icon, Image[] images, String[] details, Scroller detailIcon, Image[] detailImages, int style);

  void setMenuType(int screen, Menu menuView, int type);

  void layoutMenu(int screen, Menu menuView);

  boolean allowsRepeat(int screen);

  void paintProgressBar(Graphics g, int percent);
}
