// Stand-in for an outside service (billing). It sells nothing and always answers unpaid
// (getState() is never 4): the same plain panel as the info stand-in, under its own title.
public class ShopPanel extends InfoPanel {
    public String getTitle() {
        return "Shop";
    }
}
