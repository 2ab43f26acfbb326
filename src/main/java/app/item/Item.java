/*
 * Shared contract for items: naming, tooltip text, category, slot count, clearing and drawing.
 */
package app.item;

public interface Item {

    String getDescription();

    int getSlots();

    byte getCategory();

    String getName();

    String[] getLines();

    void clear();

    void draw(int scrX, int scrY, int anchor);
}
