import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads sprites by id. Their geometry comes from resource 65539, which holds for every sprite
 * the numbers: id, anchor x, anchor y, width, height, frame count, record count, then five
 * numbers a record. The flag given with an id says whether its animation loops.
 */
public final class SpriteBank {

    private static Hashtable geometry;
    private Hashtable sprites = new Hashtable();
    private Vector queue = new Vector();
    private int loaded;

    public SpriteBank(boolean flag) {
    }

    public void load(int[][] list) {
        for (int i = 0; i < list.length; i++) queue.addElement(list[i]);
    }

    /**
     * Loads the queued sprites up to the given percent of the queue. At 100 the queue is done
     * and emptied. Id -1 stands for no sprite.
     */
    public void loadStep(int percent) {
        // Read once and shared by every bank.
        if (geometry == null) readGeometry();
        // Loads up to that share of the queue: 10 entries at 35 percent loads 3, and the next call
        // goes on from there.
        for (int end = queue.size() * percent / 100; loaded < end; loaded++) {
            int[] entry = (int[]) queue.elementAt(loaded);
            Integer id = new Integer(entry[0]);
            // Ids already held are kept, not reloaded.
            if (entry[0] != -1 && sprites.get(id) == null) sprites.put(id, new Sprite((short[]) geometry.get(id), entry[1] != 0));
        }
        if (percent >= 100) {
            // Only a call at 100 clears the queue; the count restarts for the next list.
            queue.removeAllElements();
            loaded = 0;
        }
    }

    public Sprite get(int id) {
        return (Sprite) sprites.get(new Integer(id));
    }

    public void unload(int id) {
        sprites.remove(new Integer(id));
    }

    private static void readGeometry() {
        geometry = new Hashtable();
        try {
            String text = Platform.readText(65539);
            // Each number takes at least a digit and a separator, so this many always fits.
            int[] numbers = new int[text.length() / 2 + 1];
            int count = 0;
            for (int i = 0; i < text.length(); i++) {
                // Any character up to the space separates numbers.
                int start = i;
                while (i < text.length() && text.charAt(i) > ' ') i++;
                if (i > start) numbers[count++] = Integer.parseInt(text.substring(start, i));
            }
            for (int i = 0; i < count; ) {
                int id = numbers[i++];
                // numbers[i + 5] is the record count: two records give 6 + 10 = 16 shorts.
                short[] data = new short[6 + 5 * numbers[i + 5]];
                for (int n = 0; n < data.length; n++) data[n] = (short) numbers[i++];
                geometry.put(new Integer(id), data);
            }
        } catch (Exception e) {
            // A bad file leaves the table as far as it got, and it is not read again.
            e.printStackTrace();
        }
    }
}
