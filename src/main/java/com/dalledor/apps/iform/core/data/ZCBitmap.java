/*
 * Holds a decoded photo Bitmap together with a map of selected Exif tag values, and converts
 * between raw image bytes and that pair. Building from bytes reads the Exif tags through a
 * temporary file, since ExifInterface is opened here by path, then decodes the same bytes into the
 * Bitmap. toJPEGByteArray reverses this: it compresses the Bitmap, writes it to a temporary file,
 * writes the stored tags back into that file and returns the file's bytes. The tag map is shared
 * by the constructors, setMetadata and toJPEGByteArray, so tags read from one image can be carried
 * over to the re-encoded one.
 */
package com.dalledor.apps.iform.core.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.dalledor.apps.iform.core.util.ZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class ZCBitmap {

    // This object accesses to photo bitmap with meta data such as orientation and exposure...
    private Bitmap            mImageBitmap         = null;
    /**
     * Set only by the byte-array constructor; the tag values that the other methods use live in
     * metaData.
     */
    private ExifInterface     mImageMetadata       = null;
    /**
     * Raw map from ExifInterface tag name to its value; toJPEGByteArray casts each value to
     * String, so anything put here through setMetadata must hold Strings.
     */
    private HashMap           metaData = new HashMap();

    /**
     * Leaves the Bitmap null, so setByteArray must run before either to...ByteArray method,
     * because both call compress on it.
     */
    public ZCBitmap() { }

    /**
     * Copies into metaData only those listed tags that are present in metadata; a null metadata
     * leaves the map empty.
     */
    public ZCBitmap(Bitmap bitmap, ExifInterface metadata) {
        this.mImageBitmap     = bitmap;
        initialMetaData(metadata);
    }

    public ZCBitmap(byte[] imageByteArray) {
        File       imageTempFile = null;
        try {
            // A random UUID name keeps concurrent conversions from sharing one temporary file.
            imageTempFile = File.createTempFile(UUID.randomUUID().toString(), null);
            try (FileOutputStream os = new FileOutputStream(imageTempFile)) {
                os.write(imageByteArray);
                os.flush();
            }

            // The bytes must be flushed to the file before this point, because ExifInterface reads
            // the tags from the path.
            mImageMetadata = new ExifInterface(imageTempFile.getAbsolutePath());
            initialMetaData(mImageMetadata);

            //Read the bitmap
            ByteArrayInputStream bis = new ByteArrayInputStream(imageByteArray);
            // decodeStream returns null for bytes it cannot decode, leaving mImageBitmap null even
            // though the tags may already have been read.
            mImageBitmap   = BitmapFactory.decodeStream(bis);
            bis.close();

            // Delete the temporary file used to store the bytes
            ZLog.i("ZCBitmap", "Temporary file deletion status: " + imageTempFile.delete());
        } catch (IOException e) {
            // On failure the object keeps whatever was set before the exception; an error while
            // opening the Exif data leaves the Bitmap null.
            ZLog.w("ZCBitmap", "Cannot convert image to byte array: " + e.getMessage());
            if (imageTempFile != null) imageTempFile.delete();
        }
    }

    public Bitmap getImageBitmap(){
        return mImageBitmap;
    }
    
    public byte[] toJPEGByteArray() {
        byte[] byteArray = null;
        ZLog.d("ZCBitmap", "ZCBitmap to JPEG byte array");

        File       imageTempFile = null;
        try {
            imageTempFile = File.createTempFile(UUID.randomUUID().toString(), null);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // JPEG quality 80 of 100; the compressed bytes carry none of the source's Exif tags,
            // which is why they are written back afterwards through a file.
            mImageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            byte[] compressedArray = bos.toByteArray();
            bos.close();

            try (FileOutputStream os = new FileOutputStream(imageTempFile)) {
                os.write(compressedArray);
                os.flush();
            }

            // Opens the freshly written JPEG so the stored tag values can be set on it.
            ExifInterface    exif = new ExifInterface(imageTempFile.getAbsolutePath());
            String tagsToSet[] = { 
                    // Exif tags carried over to the saved image
                    (ExifInterface.TAG_APERTURE),           //FNumber
                    (ExifInterface.TAG_DATETIME),
                    (ExifInterface.TAG_EXPOSURE_TIME),
                    (ExifInterface.TAG_FLASH),
                    (ExifInterface.TAG_FOCAL_LENGTH),
                    (ExifInterface.TAG_GPS_ALTITUDE),
                    (ExifInterface.TAG_GPS_ALTITUDE_REF),
                    (ExifInterface.TAG_GPS_DATESTAMP),
                    (ExifInterface.TAG_GPS_LATITUDE),
                    (ExifInterface.TAG_GPS_LATITUDE_REF),
                    (ExifInterface.TAG_GPS_LONGITUDE),
                    (ExifInterface.TAG_GPS_LONGITUDE_REF),
                    (ExifInterface.TAG_GPS_PROCESSING_METHOD),
                    (ExifInterface.TAG_GPS_TIMESTAMP),
                    (ExifInterface.TAG_IMAGE_LENGTH),
                    (ExifInterface.TAG_IMAGE_WIDTH),
                    (ExifInterface.TAG_ISO),
                    (ExifInterface.TAG_MAKE),
                    (ExifInterface.TAG_MODEL),
                    (ExifInterface.TAG_ORIENTATION),
                    (ExifInterface.TAG_WHITE_BALANCE),
            };
            int tagsLength = tagsToSet.length;
            for (int i = 0; i < tagsLength; i++) {
                String tag = tagsToSet[i];
                // Only tags present in metaData are written; for example, a map holding just
                // Orientation "6" sets that one tag and no others.
                if (metaData != null && metaData.containsKey(tag)) {
                	exif.setAttribute(tag, (String) (metaData.get(tag)));
                    ZLog.d("ZCBitmap", "ZCBitmap save data meta data to JPEG image = " + tag + " + " + metaData.get(tag));
                }
            }
            // Rewrites the temporary file with the new tags; reading it back before this call
            // would return the JPEG without them.
            exif.saveAttributes();

            //Read the bytes again
            try (FileInputStream fis = new FileInputStream(imageTempFile)) {
                // The returned bytes are the file's contents after saveAttributes, tags included;
                // null is returned if any step threw IOException.
                byteArray = IOUtils.toByteArray(fis);
            }

            // Delete the temporary file used to store the bytes
            ZLog.i("ZCBitmap", "Temporary file deletion status toJPEGByteArray : " + imageTempFile.delete());
        } catch (IOException e) {
            ZLog.w("ZCBitmap", "Cannot convert image to byte array: " + e.getMessage());
            if (imageTempFile != null) imageTempFile.delete();
        }
        return byteArray;
    }

    public byte[] toPNGByteArray() {
        byte[] byteArray = null;
        File       imageTempFile = null;
        try {
            ZLog.d("ZCBitmap", "ZCBitmap to PNG byte array");
            imageTempFile = File.createTempFile(UUID.randomUUID().toString(), null);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The PNG output gets no Exif tags, so unlike toJPEGByteArray this path never reads
            // metaData.
            mImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] compressedArray = bos.toByteArray();
            bos.close();

            try (FileOutputStream os = new FileOutputStream(imageTempFile)) {
                os.write(compressedArray);
                os.flush();
            }

            //Read the bytes again
            try (FileInputStream fis = new FileInputStream(imageTempFile)) {
                // Null is returned if compressing, writing or reading threw IOException.
                byteArray = IOUtils.toByteArray(fis);
            }

            // Delete the temporary file used to store the bytes
            ZLog.i("ZCBitmap", "Temporary file deletion status toPNGByteArray : " + imageTempFile.delete());
        } catch (IOException e) {
            ZLog.w("ZCBitmap", "Cannot convert image to byte array: " + e.getMessage());
            if (imageTempFile != null) imageTempFile.delete();
        }
        return byteArray;
    }

    public HashMap getMetaData() {
        return metaData;
    }

    /**
     * Replaces the map by reference, so later changes the caller makes to it show up in what
     * toJPEGByteArray writes.
     */
    public void setMetadata(HashMap exif) {
    	metaData  = exif;
    }

    /**
     * Replaces the Bitmap but not metaData, so tags from an earlier image stay in the map and are
     * still written by toJPEGByteArray.
     */
    public void setByteArray(byte[] imageByteArray) {
        File       imageTempFile = null;
        try {
            // Write the bytes to a temporary file
            imageTempFile = File.createTempFile(UUID.randomUUID().toString(), null);
            try (FileOutputStream os = new FileOutputStream(imageTempFile)) {
                os.write(imageByteArray);
                os.flush();
            }

            //Read the bitmap
            ByteArrayInputStream bis = new ByteArrayInputStream(imageByteArray);
            mImageBitmap    = BitmapFactory.decodeStream(bis);
            bis.close();

            // Delete the temporary file used to store the bytes
            ZLog.i("ZCBitmap", "Temporary file deletion status setByteArray : " + imageTempFile.delete());
        } catch (IOException e) {
            ZLog.w("ZCBitmap", "Cannot convert image to byte array: " + e.getMessage());
            if (imageTempFile != null) imageTempFile.delete();
        }
    }

    private void initialMetaData(ExifInterface metadata) {
          String tagsToSet[] = { 
                // Exif tags read from the source image
                (ExifInterface.TAG_APERTURE),           //FNumber
                (ExifInterface.TAG_DATETIME),
                (ExifInterface.TAG_EXPOSURE_TIME),
                (ExifInterface.TAG_FLASH),
                (ExifInterface.TAG_FOCAL_LENGTH),
                (ExifInterface.TAG_GPS_ALTITUDE),
                (ExifInterface.TAG_GPS_ALTITUDE_REF),
                (ExifInterface.TAG_GPS_DATESTAMP),
                (ExifInterface.TAG_GPS_LATITUDE),
                (ExifInterface.TAG_GPS_LATITUDE_REF),
                (ExifInterface.TAG_GPS_LONGITUDE),
                (ExifInterface.TAG_GPS_LONGITUDE_REF),
                (ExifInterface.TAG_GPS_PROCESSING_METHOD),
                (ExifInterface.TAG_GPS_TIMESTAMP),
                (ExifInterface.TAG_IMAGE_LENGTH),
                (ExifInterface.TAG_IMAGE_WIDTH),
                (ExifInterface.TAG_ISO),
                (ExifInterface.TAG_MAKE),
                (ExifInterface.TAG_MODEL),
                (ExifInterface.TAG_ORIENTATION),
                (ExifInterface.TAG_WHITE_BALANCE),
        };
        int tagsLength = tagsToSet.length;

        // A null metadata adds nothing; absent tags, where getAttribute gives null, are skipped,
        // and a tag already in metaData is overwritten.
        if (metadata != null) {
	        for (int i = 0; i < tagsLength; i++) {
	            String tagAttribute = metadata.getAttribute(tagsToSet[i]);
	            if (tagAttribute != null) {
                    metaData.put(tagsToSet[i], tagAttribute);
                    ZLog.d("ZCBitmap", "ZCBitmap initialize image meta data tags = " + tagsToSet[i] + " data = " + tagAttribute);
                }
	        }
        }
    }
}
