/*
 * Encodes an AWT Image as a PNG with 8-bit RGB and no alpha, and writes it to the stream given at
 * construction. encode builds the whole file in a byte buffer: the signature, IHDR, a single IDAT
 * chunk of deflated scanlines, and IEND. Each chunk is closed by a CRC32 of its type and data. The
 * buffer is then trimmed to length and written in one call. The write helpers return the next
 * position and grow the buffer when needed, while length tracks the highest byte written.
 */
import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class PngEncoder
  {
    private byte[]      signature = new byte[]{(byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
    private OutputStream    output;
    private byte[]      buffer;
    private Image       image;
    private int         width, height;
    private int         position, length;
    private CRC32       crc;
    private long        crcValue;

    public PngEncoder(OutputStream anOutput)
      {
        output = anOutput;
        crc = new CRC32();
      }

    public void encode(Image anImage) throws Exception
      {
        image = anImage;
        width = image.getWidth(null);
        height = image.getHeight(null);

        // The starting size is the raw RGB size plus room for the headers; writeBytes grows the
        // buffer if that is not enough.
        buffer = new byte[(width + 1) * height * 3 + 200];
        length = 0;
        position = 0;
        position = writeBytes(signature, position);
        writeHeader();
        writeData();
        writeEnd();
        buffer = copyBytes(buffer, length);
        output.write(buffer);
        output.flush();
      }

    private void writeHeader()
      {
        // oldPos marks the start of the chunk type, just after the 4-byte length, so the CRC
        // covers IHDR and its 13 data bytes: with the signature at bytes 0 to 7 and the length at
        // 8 to 11, the CRC spans bytes 12 to 28.
        int oldPos = position = writeInt(13, position);

        position = writeString("IHDR", position);
        width = image.getWidth(null);
        height = image.getHeight(null);
        position = writeInt(width, position);
        position = writeInt(height, position);
        // Bit depth 8 and color type 2 (truecolor), then compression, filter and interlace methods
        // 0.
        position = writeByte(8, position);
        position = writeByte(2, position);
        position = writeByte(0, position);
        position = writeByte(0, position);
        position = writeByte(0, position);
        crc.reset();
        crc.update(buffer, oldPos, position - oldPos);
        crcValue = crc.getValue();
        position = writeInt((int)crcValue, position);
      }

    private void writeData() throws Exception
      {
        int h = height;
        int y = 0;
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        DeflaterOutputStream stream = new DeflaterOutputStream(baos, deflater);

        while (h > 0)
          {
            // Rows per strip keep width*4*h0 under 32767, but a strip is at least one row;
            // example: width 100 gives 81 rows per strip.
            int h0 = Math.min(Math.max(1, 32767 / (width * 4)), h);
            int pixels[] = new int[width * h0];
            PixelGrabber pg = new PixelGrabber(image, 0, y, width, h0, pixels, 0, width);

            pg.grabPixels();

            byte imageBytes[] = new byte[width * h0 * 3 + h0];
            int iw = 0;

            for (int r = 0; r < width * h0; r++)
              {
                // each scanline starts with filter type 0
                if (r % width == 0) imageBytes[iw++] = 0;
                // Only red, green and blue are kept from each ARGB pixel, so alpha is dropped; a
                // strip of h0 rows takes h0 * (3 * width + 1) bytes.
                imageBytes[iw++] = (byte)(pixels[r] >> 16 & 0xFF);
                imageBytes[iw++] = (byte)(pixels[r] >> 8 & 0xFF);
                imageBytes[iw++] = (byte)(pixels[r] & 0xFF);
              }

            stream.write(imageBytes, 0, iw);
            y += h0;
            h -= h0;
          }

        stream.close();

        byte[] compressed = baos.toByteArray();
        int len = compressed.length;

        // The IDAT CRC covers the type bytes and the compressed data but not the length.
        crc.reset();

        position = writeInt(len, position);
        position = writeString("IDAT", position);
        crc.update("IDAT".getBytes());
        position = writeBytesAt(compressed, len, position);
        crc.update(compressed, 0, len);
        crcValue = crc.getValue();
        position = writeInt((int)crcValue, position);

        // Closing the stream does not end a deflater it was given.
        deflater.end();
      }

    private void writeEnd()
      {
        // IEND has no data, so its length is 0 and its CRC covers only the type.
        position = writeInt(0, position);
        position = writeString("IEND", position);
        crc.reset();
        crc.update("IEND".getBytes());
        crcValue = crc.getValue();
        position = writeInt((int)crcValue, position);
      }

    private byte[] copyBytes(byte[] aBytes, int aLength)
      {
        byte[] retval = new byte[aLength];

        System.arraycopy(aBytes, 0, retval, 0, Math.min(aBytes.length, aLength));
        return retval;
      }

    private int writeBytes(byte[] someBytes, int aPosition)
      {
        // length tracks the end of the furthest write, and encode trims the buffer to it.
        length = Math.max(length, aPosition + someBytes.length);
  
        if (someBytes.length + aPosition > buffer.length)
          {
            // The buffer grows by at least 1000 bytes, or by the size of the write if that is
            // larger, and copyBytes keeps the content already written.
            buffer = copyBytes(buffer, buffer.length + Math.max(1000, someBytes.length));
          }

        System.arraycopy(someBytes, 0, buffer, aPosition, someBytes.length);
        return aPosition + someBytes.length;
      }

    private int writeBytesAt(byte[] someBytes, int aLength, int aPosition)
      {
        length = Math.max(length, aPosition + aLength);
  
        if (aLength + aPosition > buffer.length)
          {
            buffer = copyBytes(buffer, buffer.length + Math.max(1000, aLength));
          }

        System.arraycopy(someBytes, 0, buffer, aPosition, aLength);
        return aPosition + aLength;
      }

    private int writeInt(int aValue, int aPosition)
      {
        return writeBytes(new byte[]{
            (byte)(aValue >> 24 & 0xFF),
            (byte)(aValue >> 16 & 0xFF),
            (byte)(aValue >> 8 & 0xFF),
            (byte)(aValue & 0xFF)},
            aPosition);
      }

    private int writeByte(int aValue, int aPosition)
      {
        return writeBytes(new byte[]{(byte)aValue}, aPosition);
      }

    private int writeString(String aValue, int aPosition)
      {
        return writeBytes(aValue.getBytes(), aPosition);
      }
  }
