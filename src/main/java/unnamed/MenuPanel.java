package unnamed;

/**
 * A titled choice of options with the one selected, as the demo screen builds it.
 */
public final class MenuPanel {
    public String title;
    public String[] options;
    /**
     * Index into options of the chosen entry, stored as given.
     */
    public int selected;

    public MenuPanel(String title, String[] options, int selected) {
        this.title = title;
        this.options = options;
        this.selected = selected;
    }
}
