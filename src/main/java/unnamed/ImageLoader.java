package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageLoader {

    /**
     * Loads a PNG and returns it mirrored left to right, the same size as the file.
     */
    public static Image loadMirrored(String path) throws IOException {
        Image source = Image.createImage(path);
        // TRANS_MIRROR flips about the vertical axis, so width and height stay as in the file.
        return Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(),
                Sprite.TRANS_MIRROR);
    }
}
