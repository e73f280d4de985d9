/*
 * Turns photo bytes read from a document chip into Android Bitmaps, with decodeImage choosing the
 * decoder by MIME type. JPEG 2000 data is written to a temporary .jp2 file, converted by the
 * jj2000 decoder into a binary PPM file, and that file's header and pixels are parsed by hand. WSQ
 * data goes through jnbis, whose gray pixels are widened to opaque ARGB. Anything else goes to
 * BitmapFactory. saveToFile writes raw bytes into the same kind of folder. Every path here returns
 * null on failure instead of throwing.
 */
package net.meltarel.id.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.util.ParameterList;

import org.jnbis.WsqDecoder;

public class NfcImage
{

  private static final String TAG = "MAA-" + "NfcImage";


  public static Bitmap wsqDecode(final InputStream wsqStream)
  {
    try
    {
      // jnbis gives one gray byte per pixel. That byte is copied into red, green and blue with
      // alpha 255, so 0x80 (signed -128, masked to 128) becomes 0xFF808080.
      final org.jnbis.Bitmap tmpBitmap = new WsqDecoder().decode(wsqStream);
      final byte[] bytes= tmpBitmap.getPixels();
      final int[] rgb = new int[bytes.length];
      for (int i = 0; i < bytes.length; i++)
        rgb[i] = (255 << 24) | ((bytes[i] & 255) << 16) | ((bytes[i] & 255) << 8) | ((bytes[i] & 255));
      // Offset 0 with a stride equal to the width means the rgb array is read row after row with
      // no padding.
      return Bitmap.createBitmap(rgb, 0, tmpBitmap.getWidth(), tmpBitmap.getWidth(), tmpBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }
    catch (Exception e)
    {
      // Any decode failure, including a malformed WSQ stream, ends up here as a null Bitmap.
      return null;
    }
  }


  public static Bitmap bitmapDecode(final InputStream bitmapByteStream)
  {
    return BitmapFactory.decodeStream(bitmapByteStream);
  }


  public static Bitmap jpeg2000Decode(final File temporary,
                                      final InputStream jpeg2000ByteStream)
  {
    Bitmap image = null;
    // The file names are fixed, so each call reuses and then deletes the same two files inside the
    // given folder.
    final File jpeg2000 = new File(temporary, "temp.jp2");
    final File ppmFile = new File(temporary, "temp.ppm");
    InputStream jpeg2PPMStream = null;
    try
    {
      // The whole input is copied to disk because the decoder is given its input as a file path
      // (parameter "i") and writes its output to a file path (parameter "o").
      final OutputStream jpeg2000Stream = new FileOutputStream(jpeg2000);
      final byte[] buffer = new byte[1024];
      int read;
      while ((read = jpeg2000ByteStream.read(buffer)) != -1) jpeg2000Stream.write(buffer, 0, read);
      jpeg2000Stream.flush();
      jpeg2000Stream.close();
      // Row index 0 of each table entry is the parameter name and index 3 is its default. Only
      // non-null defaults are kept. Because the loop runs backwards, the lowest-index entry wins
      // if a name appears twice.
      final String[][] paramsvalue = Decoder.getAllParameters();
      final ParameterList pl = new ParameterList();
      for (int i = paramsvalue.length - 1; i >= 0; i--)
      {
        final String param = paramsvalue[i][3];
        if (param != null) pl.put(paramsvalue[i][0], param);
      }
      // The defaults form the base list, and rate, output path and input path are set on top of
      // them.
      final ParameterList defpl = new ParameterList(pl);
      defpl.setProperty("rate", "3");
      defpl.setProperty("o", ppmFile.getAbsolutePath());
      defpl.setProperty("i", jpeg2000.getAbsolutePath());
      final Decoder decoder = new Decoder(defpl);
      decoder.run();
      jpeg2PPMStream = new BufferedInputStream(new FileInputStream(ppmFile));
      // The output is expected to be a binary PPM whose header starts with the bytes 'P', '6' and
      // a newline. Any other header leaves the image null.
      if (jpeg2PPMStream.read() == 80 && jpeg2PPMStream.read() == 54 && jpeg2PPMStream.read() == 10)//P6
      {
        final StringBuilder ssw = new StringBuilder();
        final StringBuilder ssh = new StringBuilder();
        char ch;
        // The width is every character up to the first space, and the characters are not checked
        // to be digits. A non-digit ends up in parseInt and lands in the catch.
        do
        {
          ch = (char) jpeg2PPMStream.read();
          if (ch == 32) break;
          ssw.append(ch);
        }
        while (ch != 32);

        // The height is the run of digits that follows. The first non-digit after it, normally the
        // newline, is consumed and dropped.
        do
        {
          ch = (char) jpeg2PPMStream.read();
          if (ch >= 48 && ch <= 57)
            ssh.append(ch);
          else
            break;
        }
        while (ch >= 48 && ch <= 57);
        // The maximum value must be exactly "255" followed by a newline. So "P6\n640 480\n255\n"
        // parses, but a header with comments or other whitespace yields null.
        if (jpeg2PPMStream.read() == 50 && jpeg2PPMStream.read() == 53 && jpeg2PPMStream.read() == 53 && jpeg2PPMStream.read() == 10)//255
        {
          final int width = Integer.parseInt(ssw.toString(), 10);
          final int height = Integer.parseInt(ssh.toString(), 10);
          final int[] argb8888 = new int[width * height];
          final byte[] bb = new byte[3];
          final int[] rgb = new int[3];
          int i = 0, p = 0, r;
          // A read may return fewer than 3 bytes. Because i carries its place across reads, a
          // pixel whose bytes are split between two reads is still put together correctly.
          while ((r = jpeg2PPMStream.read(bb)) > 0)
          {
            for (int l = 0; l < r; l++)
            {
              // Turns the signed byte into 0..255, so -1 becomes 255.
              rgb[i] = bb[l] < 0 ? bb[l] + 256 : bb[l];
              i++;
              if (i == 3)
              {
                i = 0;
                // Color.rgb makes the pixel opaque. If there is more pixel data than width*height,
                // p overruns the array, and the exception is caught and returns null.
                argb8888[p++] = Color.rgb(rgb[0], rgb[1], rgb[2]);
              }
            }
          }
          image = Bitmap.createBitmap(argb8888, width, height, Bitmap.Config.ARGB_8888);
        }
      }
    }
    catch (Exception e)
    {
      // The error is only logged. The method then returns whatever image holds, which is null
      // unless createBitmap already succeeded.
      Log.e(TAG, "Error decoding photo: " + e.getMessage());
    }
    finally
    {
      // Each cleanup step has its own try, so the stream is closed and both temporary files are
      // deleted whether decoding succeeded or not. A failed delete is only logged.
      try
      {
        if (jpeg2PPMStream != null) jpeg2PPMStream.close();
      }
      catch (Exception ignored)
      {
      }
      try
      {
        if (!jpeg2000.delete()) Log.e(TAG, "Could not delete " + jpeg2000.getAbsolutePath());
      }
      catch (Exception ignored)
      {
      }
      try
      {
        if (!ppmFile.delete()) Log.e(TAG, "Could not delete " + ppmFile.getAbsolutePath());
      }
      catch (Exception ignored)
      {
      }
    }
    return image;
  }


  public static Bitmap decodeImage(final File tempFolder,
                                  final String mimeType,
                                  final InputStream imageStream)
  {
    // A null MIME type is treated as an empty string and goes to BitmapFactory. Matching ignores
    // case, so "IMAGE/JP2" takes the JPEG 2000 path.
    String type = mimeType == null ? "" : mimeType;
    switch (type.toLowerCase())
    {
      case "image/jpeg2000":
      case "image/jp2":
        return jpeg2000Decode(tempFolder, imageStream);
      case "image/x-wsq":
        return wsqDecode(imageStream);
      default:
        return bitmapDecode(imageStream);
    }
  }


  public static String saveToFile(final File tempFolder,
                                  final String imageName,
                                  final byte[] imageBytes)
  {
    // Any null argument returns null without touching the disk.
    if (tempFolder == null) return null;
    if (imageName == null) return null;
    if (imageBytes == null) return null;
    try
    {
      // An existing file with the same name is overwritten. An I/O failure returns null instead of
      // a path.
      final File image = new File(tempFolder.getAbsolutePath() + "/" + imageName);
      final OutputStream os = new FileOutputStream(image);
      os.write(imageBytes);
      os.flush();
      os.close();
      return image.getAbsolutePath();
    }
    catch (Exception e)
    {
      return null;
    }
  }

}
