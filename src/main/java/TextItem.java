import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Positioned text with font, alignment and transform. Each instance owns its transform, so copies
 * never share one.
 */
final class TextItem implements Constants {
    public String text;
    public Font font;
    public int alignment;
    public AffineTransform transform;

    /**
     * A null transform becomes the identity.
     */
    public TextItem(String text, Font font, int alignment, AffineTransform transform) {
        this.text = text;
        this.font = font;
        this.alignment = alignment;
        if (transform == null) {
            this.transform = new AffineTransform();
        } else {
            this.transform = new AffineTransform(transform);
        }
    }

    /**
     * Text and font are shared because both are immutable. The transform is copied.
     */
    public TextItem(TextItem other) {
        this.text = other.text;
        this.font = other.font;
        this.alignment = other.alignment;
        this.transform = new AffineTransform(other.transform);
    }

    /**
     * Reads exactly what write produces, in the same order: six matrix floats, byte alignment,
     * short size, byte style, family, text.
     */
    public TextItem(DataInputStream stream) throws Exception {
        double[] matrix = new double[6];
        matrix[0] = stream.readFloat();
        matrix[1] = stream.readFloat();
        matrix[2] = stream.readFloat();
        matrix[3] = stream.readFloat();
        matrix[4] = stream.readFloat();
        matrix[5] = stream.readFloat();
        this.transform = new AffineTransform(matrix);
        // Alignment travels as one signed byte, so only -128..127 survive a round trip. Size
        // travels as a short.
        this.alignment = stream.readByte();
        int size = stream.readShort();
        int style = stream.readByte();
        String family = stream.readUTF();
        this.font = new Font(family, style, size);
        this.text = stream.readUTF();
    }

    public void write(DataOutputStream stream) throws Exception {
        double[] matrix = new double[6];
        this.transform.getMatrix(matrix);
        // Matrix entries are narrowed to float, so a reloaded transform may differ slightly from
        // the saved one.
        stream.writeFloat((float) matrix[0]);
        stream.writeFloat((float) matrix[1]);
        stream.writeFloat((float) matrix[2]);
        stream.writeFloat((float) matrix[3]);
        stream.writeFloat((float) matrix[4]);
        stream.writeFloat((float) matrix[5]);
        stream.writeByte(this.alignment);
        stream.writeShort(this.font.getSize());
        stream.writeByte(this.font.getStyle());
        stream.writeUTF(this.font.getFamily());
        stream.writeUTF(this.text);
    }
}
