/*
 * Replaces the platform's printing and native PDF writing under Robolectric with a path that
 * finishes within one call. PrintManagerShadow.print opens outputDir/<job>.pdf and drives the
 * PrintDocumentAdapter through start, layout, write and finish. The adapter's drawing then reaches
 * PdfDocumentShadow through PdfDocument's native calls. Pages are raster bitmaps kept in static
 * maps keyed by document handle until nativeWriteTo turns them into one image per page and
 * nativeClose recycles them. outputDir must be set before printing.
 */
package com.valvono.luzplus.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands for what Robolectric lacks of the platform's printing: the print system's "Save as PDF" (a print job is laid
 * out and written at once into outputDir/<job name>.pdf) and the native PDF writer behind PdfDocument (each page is
 * drawn into a bitmap of its content area and written as an image on a PDF page of the page's size).
 */
public final class PrintToPdf {
	/**
	 * Set by a test before print is called; when it is null, the file name is relative to the
	 * working directory.
	 */
	static File outputDir;

	@Implements(PrintManager.class)
	public static class PrintManagerShadow {
		@Implementation
		protected PrintJob print(String printJobName, final PrintDocumentAdapter adapter, PrintAttributes attributes) throws IOException {
			// The job name becomes the file name, and an existing file of that name is truncated.
			final File file = new File(outputDir, printJobName + ".pdf");
			final ParcelFileDescriptor destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
					| ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
			// Missing attributes are filled in: A4 when there is no media size, color when the
			// mode is 0, and always 300 dpi with no margins.
			PrintAttributes.Builder chosen = new PrintAttributes.Builder()
					.setMediaSize(attributes.getMediaSize() != null ? attributes.getMediaSize() : PrintAttributes.MediaSize.ISO_A4)
					.setColorMode(attributes.getColorMode() != 0 ? attributes.getColorMode() : PrintAttributes.COLOR_MODE_COLOR)
					.setResolution(new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
					.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
			adapter.onStart();
			adapter.onLayout(null, chosen.build(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
				@Override
				public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
					// Writing starts only from the layout callback, so an adapter that never
					// reports onLayoutFinished writes nothing.
					adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(),
							new PrintDocumentAdapter.WriteResultCallback() {
								@Override
								public void onWriteFinished(PageRange[] pages) {
									// onFinish runs only after a successful write; the failure and
									// cancel callbacks are not overridden and do nothing.
									adapter.onFinish();
								}
							});
				}
			}, new Bundle());
			// No PrintJob is returned; callers receive null.
			return null;
		}
	}

	@Implements(PdfDocument.class)
	public static class PdfDocumentShadow {
		private static final Map<Long, List<Bitmap>> pages = new HashMap<>();
		/**
		 * Page size and content offset for each page, keyed by document * 1000 + 1-based page
		 * number: document 2, page 3 is key 2003. Keys stay distinct while a document has fewer
		 * than 1000 pages.
		 */
		private static final Map<Long, int[]> boxes = new HashMap<>();
		private static long lastDocument;

		@Implementation
		protected long nativeCreateDocument() {
			// Handles start at 1 and only grow, so a closed document's handle is never handed out
			// again.
			pages.put(++lastDocument, new ArrayList<>());
			return lastDocument;
		}

		/** A raster canvas over a white bitmap of the content area; the PdfCanvas owns (and frees) it. */
		@Implementation
		protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom)
				throws ReflectiveOperationException {
			// The bitmap covers only the content box: right - left by bottom - top pixels, one
			// pixel per PDF unit.
			Bitmap page = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
			page.eraseColor(Color.WHITE);
			pages.get(document).add(page);
			boxes.put(document * 1000 + pages.get(document).size(), new int[] {width, height, left, top});
			Method initRaster = Canvas.class.getDeclaredMethod("nInitRaster", long.class);
			initRaster.setAccessible(true);
			// The returned value is a native canvas over the bitmap, so the page's drawing lands
			// in it.
			return (long) initRaster.invoke(null, page.getNativeInstance());
		}

		@Implementation
		protected void nativeFinishPage(long document) {
		}

		@Implementation
		protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
			List<byte[]> objects = new ArrayList<>();
			List<Bitmap> bitmaps = pages.get(document);
			StringBuilder kids = new StringBuilder();
			for (int i = 0; i < bitmaps.size(); i++) {
				Bitmap bitmap = bitmaps.get(i);
				int[] box = boxes.get(document * 1000 + i + 1);
				// Objects 1 and 2 are the catalog and the page tree. Page i takes three numbers
				// from 3 + 3i, for the page, its content stream and its image: the second page (i
				// = 1) uses 6, 7 and 8.
				int first = 3 + 3 * i;
				kids.append(first).append(" 0 R ");
				objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + box[0] + " " + box[1] + "] /Resources << /XObject << /Im "
						+ (first + 2) + " 0 R >> >> /Contents " + (first + 1) + " 0 R >>"));
				// The content stream scales the unit image to the bitmap's size and moves it right
				// by the left offset. Because PDF's y axis runs up from the bottom, it moves it up
				// by page height - top - bitmap height, for example 842 - 36 - 770 = 36.
				objects.add(stream("", ascii("q " + bitmap.getWidth() + " 0 0 " + bitmap.getHeight() + " " + box[2] + " "
						+ (box[1] - box[3] - bitmap.getHeight()) + " cm /Im Do Q")));
				int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
				bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
				ByteArrayOutputStream rgb = new ByteArrayOutputStream();
				try (DeflaterOutputStream deflater = new DeflaterOutputStream(rgb)) {
					for (int pixel : argb) {
						// write(int) keeps only the low byte, so these shifts give red, green and
						// blue, and alpha is dropped.
						deflater.write(pixel >> 16);
						deflater.write(pixel >> 8);
						deflater.write(pixel);
					}
				}
				objects.add(stream("/Type /XObject /Subtype /Image /Width " + bitmap.getWidth() + " /Height " + bitmap.getHeight()
						+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode ", rgb.toByteArray()));
			}
			// Added at the front after the loop, so list index i holds object number i + 1 as the
			// page numbering assumed.
			objects.add(0, ascii("<< /Type /Catalog /Pages 2 0 R >>"));
			objects.add(1, ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + bitmaps.size() + " >>"));

			ByteArrayOutputStream pdf = new ByteArrayOutputStream();
			pdf.write(ascii("%PDF-1.4\n"));
			// The table has one entry per object plus the free entry 0; each object's offset is
			// taken just before its header is written.
			StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
			for (int i = 0; i < objects.size(); i++) {
				xref.append(String.format("%010d 00000 n \n", pdf.size()));
				pdf.write(ascii((i + 1) + " 0 obj\n"));
				pdf.write(objects.get(i));
				pdf.write(ascii("\nendobj\n"));
			}
			// startxref must give the byte offset where the xref table begins.
			int start = pdf.size();
			pdf.write(ascii(xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n"));
			pdf.writeTo(out);
		}

		@Implementation
		protected void nativeClose(long document) {
			for (Bitmap bitmap : pages.remove(document)) bitmap.recycle();
		}

		private static byte[] ascii(String text) {
			return text.getBytes(StandardCharsets.US_ASCII);
		}

		private static byte[] stream(String dictionary, byte[] data) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// /Length is the byte count of the raw data between the stream and endstream keywords.
			out.write(ascii("<< " + dictionary + "/Length " + data.length + " >>\nstream\n"));
			out.write(data);
			out.write(ascii("\nendstream"));
			return out.toByteArray();
		}
	}
}
