// Stand-in for the Manatee Works barcode scanner SDK (not served): decodes grayscale frames with ZXing.
package com.manateeworks;

import android.graphics.PointF;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {

    private static final int MWB_CODE_MASK_QR = 1;
    private static final int MWB_CODE_MASK_DM = 2;
    private static final int MWB_CODE_MASK_RSS = 4;
    private static final int MWB_CODE_MASK_39 = 8;
    private static final int MWB_CODE_MASK_EANUPC = 16;
    private static final int MWB_CODE_MASK_128 = 32;
    private static final int MWB_CODE_MASK_PDF = 64;
    private static final int MWB_CODE_MASK_AZTEC = 128;
    private static final int MWB_CODE_MASK_25 = 256;
    private static final int MWB_CODE_MASK_CODABAR = 1024;

    private static int activeCodes;
    private static int resultType;

    /**
     * Every call returns 0 without checking the user name or key, whereas the SDK checks the
     * licence and returns an error code for a bad key.
     */
    public static int MWBregisterCode(int codeMask, String userName, String key) {
        return 0;
    }

    /** The whole frame is scanned; the rectangle is not used. */
    public static int MWBsetScanningRect(int codeMask, Rect rect) {
        return 0;
    }

    public static int MWBsetActiveCodes(int mask) {
        activeCodes = mask;
        return 0;
    }

    /** ZXing reads 1D codes in both directions by itself. */
    public static int MWBsetDirection(int direction) {
        return 0;
    }

    /** ZXing always tries hard. */
    public static int MWBsetLevel(int level) {
        return 0;
    }

    /**
     * The type is only stored so that MWBgetResultType can return it; MWBscanGrayscaleImage packs
     * its result the same way whatever the type is, whereas the SDK changes the format of what it
     * returns to match it.
     */
    public static int MWBsetResultType(int type) {
        resultType = type;
        return 0;
    }

    public static int MWBgetResultType() {
        return resultType;
    }

    /**
     * Decodes the first width*height bytes (the Y plane of an NV21 frame) with the active codes.
     * Returns one result packed for MWResults, or null when nothing is found.
     */
    public static byte[] MWBscanGrayscaleImage(byte[] gray, int width, int height) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int mask = 1; mask <= MWB_CODE_MASK_CODABAR; mask <<= 1) {
            if ((activeCodes & mask) != 0) {
                formats.addAll(formatsOf(mask));
            }
        }
        if (formats.isEmpty() || gray == null || gray.length < width * height) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(gray, width, height, 0, 0, width, height, false))), hints);
        } catch (ReaderException e) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            byte[] text = result.getText().getBytes(StandardCharsets.UTF_8);
            ResultPoint[] points = result.getResultPoints() == null ? new ResultPoint[0] : result.getResultPoints();
            data.writeInt(1);
            data.writeInt(maskOf(result.getBarcodeFormat()));
            data.writeInt(width);
            data.writeInt(height);
            data.writeInt(points.length);
            for (ResultPoint point : points) {
                data.writeFloat(point.getX());
                data.writeFloat(point.getY());
            }
            data.writeInt(text.length);
            data.write(text);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static List<BarcodeFormat> formatsOf(int mask) {
        switch (mask) {
            case MWB_CODE_MASK_QR: return List.of(BarcodeFormat.QR_CODE);
            case MWB_CODE_MASK_DM: return List.of(BarcodeFormat.DATA_MATRIX);
            case MWB_CODE_MASK_RSS: return List.of(BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);
            case MWB_CODE_MASK_39: return List.of(BarcodeFormat.CODE_39);
            case MWB_CODE_MASK_EANUPC: return List.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E);
            case MWB_CODE_MASK_128: return List.of(BarcodeFormat.CODE_128);
            case MWB_CODE_MASK_PDF: return List.of(BarcodeFormat.PDF_417);
            case MWB_CODE_MASK_AZTEC: return List.of(BarcodeFormat.AZTEC);
            case MWB_CODE_MASK_25: return List.of(BarcodeFormat.ITF);
            case MWB_CODE_MASK_CODABAR: return List.of(BarcodeFormat.CODABAR);
            default: return List.of(); // MSI and Code 11: ZXing reads neither
        }
    }

    private static int maskOf(BarcodeFormat format) {
        for (int mask = 1; mask <= MWB_CODE_MASK_CODABAR; mask <<= 1) {
            if (formatsOf(mask).contains(format)) {
                return mask;
            }
        }
        return 0;
    }

    public static class MWLocation {
        public PointF[] points;
    }

    public static class MWResult {
        public int type;
        public byte[] bytes;
        public MWLocation locationPoints;
        public int imageWidth;
        public int imageHeight;
    }

    public static class MWResults {
        public int count;
        private final MWResult[] results;

        public MWResults(byte[] packed) {
            MWResult[] read = new MWResult[0];
            try {
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(packed));
                read = new MWResult[data.readInt()];
                for (int i = 0; i < read.length; i++) {
                    MWResult result = new MWResult();
                    result.type = data.readInt();
                    result.imageWidth = data.readInt();
                    result.imageHeight = data.readInt();
                    PointF[] points = new PointF[data.readInt()];
                    for (int p = 0; p < points.length; p++) {
                        points[p] = new PointF(data.readFloat(), data.readFloat());
                    }
                    if (points.length > 0) {
                        result.locationPoints = new MWLocation();
                        result.locationPoints.points = points;
                    }
                    result.bytes = new byte[data.readInt()];
                    data.readFully(result.bytes);
                    read[i] = result;
                }
            } catch (IOException e) {
                read = new MWResult[0];
            }
            results = read;
            count = results.length;
        }

        public MWResult getResult(int index) {
            return results[index];
        }
    }
}
