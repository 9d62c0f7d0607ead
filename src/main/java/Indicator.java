/**
 * Marks where shots burst. Each row is { x, y (world 16.16), turn, sprite id, time added }; paint
 * shows the rows of the current slot's last shot.
 */
public final class Indicator {

    public GameEngine engine;
    public int time;
    public int[][] markers = new int[0][];

    public Indicator(GameEngine engine) {
        this.engine = engine;
    }

    public void add(int x, int y, int spriteId) {
        // Grows by one row per burst, copying the array each time.
        int[][] grown = new int[markers.length + 1][];
        System.arraycopy(markers, 0, grown, 0, markers.length);
        // Stamped with the turn and time so the rows of the latest shot can be picked.
        grown[markers.length] = new int[] { x, y, engine.turns, spriteId, time };
        markers = grown;
    }
}
