/*
 * Fixed-size table that maps names to images loaded from resource paths. allocate must run first,
 * add fills slots in order, and get finds an image by linear search, returning null when the name
 * is absent.
 */
import javax.microedition.lcdui.Image;

public final class ImageCache {
    private Image[] images;
    private String[] names;
    private int capacity;
    private int count = 0;

    ImageCache() {
        capacity = 0;
    }

    public final boolean allocate(int capacity) {
        if (capacity < 1) {
            return false;
        }
        this.capacity = capacity;
        images = new Image[capacity];
        names = new String[capacity];
        return true;
    }

    public final void clear() {
        for (int i = 0; i < count; i++) {
            images[i] = null;
            names[i] = null;
        }
        count = 0;
        capacity = 0;
        images = null;
    }

    /**
     * Returns the new count on success, so the first add returns 1. Returns -1 when the table is
     * full, the name is already present or the image cannot be created; a failed load leaves the
     * slot empty for the next add.
     */
    public final int add(String path, String name) {
        if (count < capacity) {
            for (int i = 0; i < images.length; i++) {
                if (images[i] != null && names[i].compareTo(name) == 0) {
                    return -1;
                }
            }
            try {
                images[count] = Image.createImage(path);
            } catch (Exception e) {
            }
            if (images[count] != null) {
                names[count] = new String(name);
                count++;
                return count;
            }
            images[count] = null;
        }
        return -1;
    }

    public final Image get(String name) {
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null && names[i].compareTo(name) == 0) {
                return images[i];
            }
        }
        return null;
    }
}
