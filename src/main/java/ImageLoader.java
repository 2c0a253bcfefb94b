/*
 * Builds images by splicing resources: the constructor copies one resource unchanged into the
 * static extraBytes, and loadImage assembles a fixed 8-byte prefix, the first 25 bytes of another
 * resource, all of extraBytes, then the rest of that resource, and decodes the result. The
 * constructor must run before loadImage, since extraBytes is shared by every instance.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
    static byte[] extraBytes;
    ByteArrayOutputStream buffer;

    public ImageLoader(String resource)
    {
        try
        {
            buffer = new ByteArrayOutputStream();
            copyResource(resource, true);
            extraBytes = buffer.toByteArray();
            buffer.close();
        } catch (Exception exception) { }
    }

    public final Image loadImage(String resource)
    {
        buffer = new ByteArrayOutputStream();
        try
        {
            copyResource(resource, false);
            Image result = Image.createImage(buffer.toByteArray(), 0, buffer.size());
            buffer.close();
            return result;
        } catch (Exception exception) {
            System.out.println(exception);
            return null;
        }
    }

    private void copyResource(String resource, boolean firstPass)
    {
        // Counts down the bytes copied before extraBytes is inserted. After the 25th byte it
        // reaches 0 and the insert happens once; a resource shorter than 25 bytes gets none.
        int nextByte = 25;
        try
        {
            // A missing resource gives null here, so read throws an exception that is not an
            // IOException. It leaves this method: loadImage prints it and returns null, and the
            // constructor ignores it.
            InputStream input = getClass().getResourceAsStream(resource);
            if(!firstPass) {
                buffer.write(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10});
            }

            int value;
            while((value = input.read()) >= 0) {
                buffer.write(value);
                if(nextByte >= 0){
                    nextByte--;
                }
                if(nextByte == 0 && !firstPass) {
                    buffer.write(extraBytes, 0, extraBytes.length);
                    firstPass = true;
                }
            }
            input.close();
        } catch(IOException exception) {
            System.out.println(exception);
        }
    }
}
