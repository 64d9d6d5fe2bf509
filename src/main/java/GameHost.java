/**
 * What the menu flow needs from the application: switching the language.
 */
public interface GameHost {
    public void setLanguage(int i);
}
