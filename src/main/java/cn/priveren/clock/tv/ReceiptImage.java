/*
 * Reads one QR code from a picked image and renders text as a QR bitmap for preview. read checks
 * the URI, decodes only the image bounds, then decodes a downsampled bitmap and scans all codes in
 * it, accepting only when exactly one is found. preview refuses some inputs, encodes the text into
 * a 480×480 matrix, decodes its own pixels again, and returns the bitmap only if the text comes
 * back unchanged.
 */
package cn.priveren.clock.tv;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.InputStream;
import java.util.Collections;

final class ReceiptImage {
    static String read(ContentResolver resolver, Uri image) throws Exception {
        if (image == null || !"content".equals(image.getScheme())) {
            throw new IllegalArgumentException();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first decode only reads the header, and the stream is then closed, so a fresh stream
        // is opened for the real decode.
        try (InputStream input = resolver.openInputStream(image)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalArgumentException();
        }
        BitmapFactory.Options sampling = new BitmapFactory.Options();
        sampling.inSampleSize = 1;
        // The sample size doubles until the longer side drops to 1800 or below. For 4000×3000 it
        // goes 1, then 2 (2000), then 4 (1000), giving about 1000×750.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampling.inSampleSize > 1800) {
            sampling.inSampleSize *= 2;
        }
        final Bitmap bitmap;
        try (InputStream input = resolver.openInputStream(image)) {
            bitmap = BitmapFactory.decodeStream(input, null, sampling);
        }
        if (bitmap == null) {
            throw new IllegalArgumentException();
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Only the pixel array is used after this, so the bitmap's memory is released early.
        bitmap.recycle();
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)));
        Result[] found = new QRCodeMultiReader().decodeMultiple(binary,
                Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        // Both zero codes and several codes throw, so an image holding two QR codes is refused.
        if (found.length != 1) {
            throw new IllegalArgumentException();
        }
        return found[0].getText();
    }

    static Bitmap preview(String text) throws Exception {
        // Refuses text over 1000 chars, blank text, and two particular kinds of content, the first
        // recognised by its prefix.
        if (text.length() > 1_000 || text.trim().isEmpty()
                || text.startsWith(Wire.VERSION + "|")
                || text.contains("file.sample-share.example/filetransfer/")) {
            throw new IllegalArgumentException();
        }
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        int[] pixels = new int[480 * 480];
        for (int index = 0; index < pixels.length; index++) {
            // Pixels are row-major, so index 481 is column 1 of row 1. Set modules become opaque
            // black and the rest opaque white.
            pixels[index] = matrix.get(index % 480, index / 480) ? 0xFF000000 : 0xFFFFFFFF;
        }
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(480, 480, pixels)))).getText();
        // A round trip through the reader catches text that would not scan back exactly as given.
        if (!text.equals(decoded)) {
            throw new IllegalArgumentException();
        }
        return Bitmap.createBitmap(pixels, 480, 480, Bitmap.Config.ARGB_8888);
    }
}
