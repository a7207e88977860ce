/*
 * Walks the game's data files with little-endian ByteBuffers to gather every resource name with
 * its expected format. It then loads each name through GameSystem.readResource and checks it:
 * images by decoding, frame files by record size, map layers by the exact length their header
 * implies, and behaviours by walking instruction sizes. Actor ids named by each level are checked
 * against the actor table. Sound names come from platform.bin and are looked up on the classpath.
 */
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class DataTest extends GameHarness {
    /**
     * Every name the game reads loads through GameSystem.readResource, whole and in its format: the
     * names in the code, and those that each mission's level file names (images and their frame
     * records, map layers and tilesets, behaviours); each level's actors are in sasff.bin with their
     * images among the level's; the sounds and jar-root images are in the jar.
     */
    @Test
    public void everyNameTheGameReadsLoads() throws Exception {
        startAtMenu();
        // Name to format: p image, f frame records, l map layer, b behaviour; a name listed twice
        // is checked once.
        Map<String, Character> names = new TreeMap<String, Character>();
        for (String n : "numbers.png menuScreen.png energyBar.png noLives.png radioIcon.png supplies.png civilianShipIcon.png npcViperIcon.png arrows.png fleetBar.png".split(" ")) names.put(n, 'p');
        Map<Integer, Set<String>> actors = new HashMap<Integer, Set<String>>();
        ByteBuffer in = read("sasff.bin");
        for (int n = in.getShort(); n > 0; n--) {
            Set<String> images = new HashSet<String>();
            actors.put((int) in.getShort(), images);
            // Each state is a short, the image name, a byte, then a length byte and that many
            // bytes, which are skipped.
            for (int states = in.get(); states > 0; states--) {
                in.getShort();
                images.add(string(in));
                in.get();
                in.position(in.get() + in.position());
            }
        }
        assertFalse("sasff.bin read to its end", in.hasRemaining());
        for (int level = 1; level <= 10; level++) {
            String file = "levRes" + level + ".bin";
            in = read(file);
            Set<String> images = new HashSet<String>();
            Set<Integer> ids = new HashSet<Integer>();
            // Reads one command byte and its arguments until 'E'; an unknown byte fails the test,
            // since its argument length is unknown.
            for (char c = 0; c != 'E'; ) {
                switch (c = (char) in.get()) {
                case 'A': ids.add((int) in.getShort()); break;
                case 'B': names.put(string(in), 'l'); names.put(string(in), 'p'); in.get(); break;
                case 'C': names.put(string(in), 'l'); break;
                case 'D': in.position(in.position() + 18); break;
                // The frame file shares the image's name, with .png replaced by .fr.
                case 'I': String image = string(in); images.add(image); names.put(image, 'p'); names.put(image.replace(".png", ".fr"), 'f'); in.getShort(); break;
                case 'L': case 'R': case 'X': in.get(); break;
                case 'M': in.position(in.position() + 8); break;
                case 'S': names.put(string(in), 'b'); in.getShort(); break;
                case 'T': case 'V': in.getShort(); break;
                case 'E': case 'F': break;
                default: fail(file + ": unknown command " + (int) c);
                }
            }
            assertFalse(file + " ends with E", in.hasRemaining());
            for (int id : ids) {
                assertTrue(file + ": actor " + id + " in sasff.bin", actors.containsKey(id));
                assertTrue(file + ": actor " + id + "'s images loaded", images.containsAll(actors.get(id)));
            }
        }
        for (Map.Entry<String, Character> e : names.entrySet()) {
            String name = e.getKey();
            in = read(name);
            int size = in.remaining();
            switch (e.getValue()) {
            case 'p': Image.createImage(in.array(), 0, size); break;
            case 'f': assertEquals(name + ": 7-byte records", 0, size % 7); break;
            // A 6-byte header, the cells, the rect count byte and 5 bytes per rect: 10x8 cells
            // with 2 rects come to 7 + 80 + 10 = 97 bytes.
            case 'l': assertEquals(name + ": cells and boxes", 7 + in.getShort(0) * in.getShort(2) + 5 * (in.get(6 + in.getShort(0) * in.getShort(2)) & 255), size); break;
            // Each instruction takes 2 + 2 * count bytes; one whose arguments run past the end
            // fails.
            case 'b': for (int at = 0; at < size; ) if ((at += 2 + 2 * (in.get(at + 1) & 255)) > size) fail(name + ": instruction cut at " + at); break;
            }
        }
        in = read("platform.bin");
        // Skips three bytes and a block whose length is byte 2, reaching the sound count.
        in.position(3 + in.get(2));
        for (int sounds = in.get(); sounds > 0; sounds--) {
            String sound = string(in);
            in.get();
            assertNotNull(sound + " in the jar", getClass().getResourceAsStream("/" + sound));
        }
        assertNotNull(getClass().getResourceAsStream("/title.png"));
        assertNotNull(getClass().getResourceAsStream("/infusioLogo.png"));
    }

    private static ByteBuffer read(String name) {
        byte[] data = GameSystem.readResource(name);
        // A null result fails with the name, before any parsing.
        assertNotNull(name + " listed and loaded", data);
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String string(ByteBuffer in) {
        StringBuilder s = new StringBuilder();
        // Zero-terminated, one char per byte.
        for (byte b; (b = in.get()) != 0; ) s.append((char) b);
        return s.toString();
    }
}
