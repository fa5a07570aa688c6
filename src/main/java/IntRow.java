/**
 * Holds an int array; the constructor ignores label, row and col.
 */
public final class IntRow {
    public int[] values;

    public IntRow(int label, int row, int col, int[] values) {
        this.values = values;
    }
}
