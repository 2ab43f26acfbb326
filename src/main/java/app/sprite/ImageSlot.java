package app.sprite;

/**
 * 变色参数的一个槽位。mode 表示用法：
 * <ul>
 *   <li>mode 1 — 两组 int 数组（fromColors / toColors）</li>
 *   <li>mode 2 — 单个 int 值（value）</li>
 *   <li>mode -1 — 默认，未设置</li>
 * </ul>
 */
public final class ImageSlot {

    /** mode 标记。 */
    public int mode = -1;
    /** mode 1 时的第一组数组。 */
    public int[] fromColors;
    /** mode 1 时的第二组数组。 */
    public int[] toColors;
    /** mode 2 时的值。 */
    public int value;

    /**
     * Sets mode 2 and value only; the arrays stay null.
     */
    public ImageSlot(int newValue) {
        mode = 2;
        value = newValue;
    }

    /**
     * Keeps both array references as given; value stays 0.
     */
    public ImageSlot(int[] from, int[] to) {
        mode = 1;
        fromColors = from;
        toColors = to;
    }
}
