/* Part of the stand-in for the Scanbot SDK's DocumentProcessor (outside code, not served by any
   registry): a minimal PDF writer, one JPEG image per page, each page fitted to the A4 long side. */
package net.syvodor.snap.process;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Objects: 1 catalog, 2 page tree, then for page i (from 0): 3 + 3i page, 4 + 3i image,
 * 5 + 3i content stream. Pages are written as they come; close() writes the xref table.
 */
class PdfWriter implements Closeable {

    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final float PAGE_LONG_SIDE = 842f;

    private final OutputStream out;
    private final int pageCount;
    private final List<Long> offsets = new ArrayList<>();
    private long position = 0;
    private int pagesWritten = 0;

    PdfWriter(OutputStream out, int pageCount) throws IOException {
        this.out = out;
        this.pageCount = pageCount;
        write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        beginObject(1);
        write("<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        beginObject(2);
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pageCount; i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        write("<< /Type /Pages /Kids [ " + kids + "] /Count " + pageCount + " >>\nendobj\n");
    }

    /**
     * Adds one page showing the JPEG (3-component) of the given pixel size.
     */
    void addJpegPage(byte[] jpeg, int width, int height) throws IOException {
        if (pagesWritten >= pageCount) {
            throw new IllegalStateException("All " + pageCount + " pages are written");
        }
        int pageObj = 3 + 3 * pagesWritten, imageObj = pageObj + 1, contentObj = pageObj + 2;
        float scale = PAGE_LONG_SIDE / Math.max(width, height);
        String pw = number(width * scale), ph = number(height * scale);

        beginObject(pageObj);
        write("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pw + " " + ph + "]"
                + " /Resources << /XObject << /Im0 " + imageObj + " 0 R >> >>"
                + " /Contents " + contentObj + " 0 R >>\nendobj\n");

        beginObject(imageObj);
        write("<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length
                + " >>\nstream\n");
        out.write(jpeg);
        position += jpeg.length;
        write("\nendstream\nendobj\n");

        byte[] content = ("q " + pw + " 0 0 " + ph + " 0 0 cm /Im0 Do Q\n").getBytes(ASCII);
        beginObject(contentObj);
        write("<< /Length " + content.length + " >>\nstream\n");
        out.write(content);
        position += content.length;
        write("endstream\nendobj\n");
        pagesWritten++;
    }

    /**
     * Writes the cross-reference table and trailer, then closes the stream.
     */
    @Override
    public void close() throws IOException {
        try {
            if (pagesWritten != pageCount) {
                throw new IOException("Only " + pagesWritten + " of " + pageCount + " pages were written");
            }
            long xref = position;
            StringBuilder sb = new StringBuilder();
            sb.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
            for (long offset : offsets) {
                sb.append(String.format(Locale.US, "%010d 00000 n \n", offset));
            }
            sb.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\n")
                    .append("startxref\n").append(xref).append("\n%%EOF\n");
            write(sb.toString());
        } finally {
            out.close();
        }
    }

    private void beginObject(int number) throws IOException {
        // Objects are written in number order, so the list index is the object number - 1.
        offsets.add(position);
        write(number + " 0 obj\n");
    }

    private void write(String s) throws IOException {
        byte[] bytes = s.getBytes(Charset.forName("ISO-8859-1"));
        out.write(bytes);
        position += bytes.length;
    }

    private static String number(float v) {
        return String.format(Locale.US, "%.2f", v);
    }
}
