import javax.microedition.lcdui.Image;

/**
 * Holds up to 59 images in slots filled from the front. The first null slot marks the end of the
 * used slots.
 */
public final class ImageCache
{

    private Image[] images;
    private byte[] imageKeys;

    private static Image loadPng(int imageId) throws Exception
    {
        return CMIDlet.loadImage(imageId + ".png");
    }

    public ImageCache()
    {
        images = new Image[59];
        imageKeys = new byte[59];
    }

    public Image get(byte imageId)
    {
        for(byte index = 0; index < images.length; ++index)
        {
            // Lookup stops at the first empty slot, so keys left in cleared slots are never
            // matched.
            if(images[index] == null)
                break;
            if(imageKeys[index] == imageId)
                return images[index];
        }

        return load(imageId);
    }

    private void clearAll()
    {
        for(int index = 0; index < images.length; ++index)
        {
            images[index] = null;
            imageKeys[index] = 0;
        }

        System.gc();
    }

    private Image load(byte imageId)
    {
        int index = 0;
        for(int slot = 0; slot < images.length; ++slot)
        {
            if(images[slot] == null)
            {
                index = slot;
                break;
            }
        }

        // A full cache (or the first slot) starts over from an empty cache
        if(index == 0)
        {
            clearAll();
        }

        images[index] = null;
        // On a failed load the whole cache is dropped to free memory before the one retry, which
        // fills the first slot. The key is set with the image. The result is null if both
        // attempts fail.
        for(int attempt = 0; attempt < 2; ++attempt)
        {
            try
            {
                images[index] = loadPng(imageId);
                imageKeys[index] = imageId;
                break;
            }
            catch(Exception ex)
            {
                if(images[index] == null)
                {
                    clearAll();
                    index = 0;
                }
            }
        }

        return images[index];
    }

    static
    {
        byte MAGIC_HEADER[] = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 
            0, 13, 73, 72, 68, 82, 0, 0, 0, 22, 
            0, 0, 0, 49, 8, 3, 0, 0, 0
        };
        byte NO_PALETTE_OR_ALPHA[] = {
            0, 0, 0, 1, 116, 82, 78, 83, 0, 64, 
            -26, -40, 102, 0, 0, 0, 0, 73, 68, 65, 
            84
        };
        byte CRC_DATA_CHUNK[] = {
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
            96, -126
        };
    }
}
