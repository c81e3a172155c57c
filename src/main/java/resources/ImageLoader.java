package resources;

import app.api.CanvasHost;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's images from the PNG files shipped with it.
 */
public class ImageLoader {
    /**
     * Number of images, stored as /images/0.png to /images/23.png.
     */
    private static final int COUNT = 24;

    /**
     * Share of the loading bar that the images fill.
     */
    private static final int PROGRESS = 80;

    /**
     * Loaded images, indexed by their file number.
     */
    public Image[] images = new Image[COUNT];

    /**
     * Loads every image, reporting progress to the host after each one.
     *
     * @param host Canvas showing the loading bar.
     * @throws IOException If an image is missing or unreadable.
     */
    public ImageLoader(CanvasHost host) throws IOException {
        for (int i = 0; i < COUNT; ++i) {
            images[i] = Image.createImage("/images/" + i + ".png");
            host.addProgress(PROGRESS * (i + 1) / COUNT - PROGRESS * i / COUNT);
        }
    }
}
