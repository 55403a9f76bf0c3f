/*
 * Opens each kind of editor from a record row and checks what the row shows after Done and what is
 * stored once the record is completed. Each test writes a page and its elements straight into the
 * database with insert and form, starts a record screen with newRecord, and opens an editor with
 * tapRow. It then acts on the editor, presses done, and calls submit before reading the stored
 * values with field. Location, camera frames and barcode decoding are supplied through Robolectric
 * shadows or by calling the screen's callback directly.
 */
package com.dalledor.apps.iform.core.activities.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TimePicker;

import com.dalledor.apps.iform.core.activities.CameraActivity;
import com.dalledor.apps.iform.core.util.LocationHelper;
import com.manateeworks.BarcodeScanner;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PageEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    /**
     * Page id used by form and newRecord; every element the tests create belongs to it.
     */
    static final long PAGE = 1;

    /**
     * Takes column and value pairs and puts each value in its String form; an odd-length list
     * throws on the missing value.
     */
    static void insert(String table, Object... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        EMApplication.getWriteableDatabase().insertOrThrow(table, null, cv);
    }

    /** A form whose elements have the given data types, element i having id 10+i and name "e"+i. */
    static void form(Object... typeAndColumns) {
        // Writes the page row first; the elements below refer to it through PAGE_ID.
        insert("ZCPage", "ID", PAGE, "NAME", "form", "LABEL", "form", "VERSION", 1);
        for (int i = 0; i < typeAndColumns.length; i++) {
            // An argument is either a bare data type or an array of the data type followed by
            // column and value pairs; a bare value is wrapped so both take the same path.
            Object[] e = typeAndColumns[i] instanceof Object[] ? (Object[]) typeAndColumns[i] : new Object[]{typeAndColumns[i]};
            ContentValues cv = new ContentValues();
            // Element i gets id 10 + i, so field(10) and field(11) read the first and second
            // elements, and SORT_ORDER i keeps the rows in argument order.
            cv.put("ID", 10 + i);
            cv.put("PAGE_ID", PAGE);
            cv.put("NAME", "e" + i);
            cv.put("LABEL", "E" + i);
            // The data type must be an Integer; any other type fails this cast.
            cv.put("DATA_TYPE", (Integer) e[0]);
            cv.put("SORT_ORDER", i);
            for (int k = 1; k < e.length; k += 2) cv.put((String) e[k], String.valueOf(e[k + 1]));
            EMApplication.getWriteableDatabase().insertOrThrow("ZCElement", null, cv);
        }
    }

    static PageEditActivity newRecord() {
        // The record screen is started directly from this intent, with no record list behind it.
        Intent intent = new Intent().putExtra("PageId", PAGE).putExtra("RecordId", -999L);
        return Robolectric.buildActivity(PageEditActivity.class, intent).setup().get();
    }

    /** Taps the row as a user does and starts the editor the record screen asks for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T tapRow(PageEditActivity record, int position, Class<T> editor) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // past the row's debounce
        ListView list = record.getListView();
        // Clicks through the list's item click handling, the way a user's tap arrives.
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(record).getNextStartedActivityForResult().intent;
        // Fails at once if the row starts a different editor than the test expects.
        assertEquals(editor.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(editor, intent).setup().get();
    }

    static void done(Activity editor) {
        // Presses Done in the editor's menu; an editor may refuse and stay open, as the phone
        // editor does for a short number.
        shadowOf(editor).clickMenuItem(R.id.activity_element_editor_action_done);
    }

    static String row(PageEditActivity record, int position) {
        ListView list = record.getListView();
        // A fresh row view from the adapter reflects the record's current values, including a
        // value from an editor that just finished.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.element_details)).getText().toString();
    }

    static ImageView image(PageEditActivity record, int position) {
        ListView list = record.getListView();
        // Image elements show their value in the same element_details view, as an ImageView.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.element_details);
    }

    /** Done on the record screen. */
    static void submit(PageEditActivity record) {
        ListView list = record.getListView();
        // The last adapter position is the record's Done row; performClick on the new view runs
        // the click listener that is set on that view.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        assertTrue(record.isFinishing());
    }

    /** "FIELD_TYPE:VALUE_TXT" of the element's stored field. */
    static String field(long elementId) {
        // Reads the first field row stored for the element, and the assertion fails if there is
        // none.
        try (Cursor c = EMApplication.getDatabase().rawQuery(
                "SELECT FIELD_TYPE, VALUE_TXT FROM ZCDataField WHERE ELEMENT_ID=?", new String[]{String.valueOf(elementId)})) {
            assertTrue(c.moveToFirst());
            // A null VALUE_TXT is concatenated as the text "null", so a value kept outside the
            // text column reads as, for example, "2:null".
            return c.getInt(0) + ":" + c.getString(1);
        }
    }

    static void stroke(View surface) {
        long t = SystemClock.uptimeMillis();
        // The down event must be handled, which shows the surface takes the stroke; the move and
        // up events then carry it from (10,10) through (60,40) to (90,70).
        assertTrue(surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 70, 0));
    }

    @Test
    public void textAndMaskedEditorsSaveTheirValues() {
        // The second element carries a mask in WIDGET_TYPE, and its row opens the phone editor
        // instead of the text editor.
        form(1, new Object[]{20, "WIDGET_TYPE", "(###) ###-####"});
        PageEditActivity record = newRecord();

        TextEditor text = tapRow(record, 0, TextEditor.class);
        ((EditText) text.findViewById(R.id.edit_text)).setText("hello");
        done(text);
        assertTrue(text.isFinishing());
        assertEquals("hello", row(record, 0));

        PhoneEditor phone = tapRow(record, 1, PhoneEditor.class);
        EditText number = phone.findViewById(R.id.edit_phone);
        number.setText("555");
        done(phone);
        // Three digits do not fill the mask, so Done leaves the editor open and shows the
        // invalid-phone toast.
        assertFalse(phone.isFinishing());
        assertEquals(phone.getString(R.string.msg_invalid_phone), ShadowToast.getTextOfLatestToast());
        number.setText("5551234567");
        done(phone);
        assertTrue(phone.isFinishing());
        // Ten digits fill the mask, and the row shows the formatted number.
        assertEquals("(555) 123-4567", row(record, 1));

        submit(record);
        // Both values are stored as field type 0 with the text in VALUE_TXT, and the phone number
        // keeps its mask formatting.
        assertEquals("0:hello", field(10));
        assertEquals("0:(555) 123-4567", field(11));
    }

    @Test
    public void dateAndTimeEditorsSaveTheirValues() {
        form(3, 4);
        PageEditActivity record = newRecord();

        DateEditor date = tapRow(record, 0, DateEditor.class);
        date.findViewById(R.id.next_week).performClick();
        done(date);
        Calendar week = Calendar.getInstance();
        // The expected date is today plus seven days, matching one press of next week from the
        // editor's starting date.
        week.add(Calendar.DATE, 7);
        assertEquals(EMApplication.DefaultDateFormat.format(week.getTime()), row(record, 0));

        TimeEditor time = tapRow(record, 1, TimeEditor.class);
        TimePicker picker = time.findViewById(R.id.time_selector);
        picker.setHour(9);
        picker.setMinute(30);
        done(time);
        week.set(Calendar.HOUR_OF_DAY, 9);
        week.set(Calendar.MINUTE, 30);
        // The expected time comes from a calendar set to 9:30, the same hour and minute as the
        // picker.
        assertEquals(EMApplication.DefaultTimeFormat.format(week.getTime()), row(record, 1));

        submit(record);
        // Date and time fields are stored with type 2 and nothing in VALUE_TXT.
        assertEquals("2:null", field(10));
        assertEquals("2:null", field(11));
    }

    @Test
    public void pickListEditorsSaveTheChosenKeys() {
        insert("ZCOptionList", "OPTION_LIST_ID", 100, "NAME", "colors", "VERSION", 1);
        insert("ZCOptions", "OPTION_LIST_ID", 100, "KEY_VALUE", "r", "LABEL", "Red", "SORT_ORDER", 0);
        insert("ZCOptions", "OPTION_LIST_ID", 100, "KEY_VALUE", "b", "LABEL", "Blue", "SORT_ORDER", 1);
        form(new Object[]{8, "OPTION_LIST_ID", 100}, new Object[]{9, "OPTION_LIST_ID", 100});
        PageEditActivity record = newRecord();

        PicklistEditor pick = tapRow(record, 0, PicklistEditor.class);
        // Position 1 is Blue, the option with SORT_ORDER 1.
        shadowOf((ListView) pick.findViewById(R.id.picklist)).performItemClick(1);
        done(pick);
        assertEquals("Blue", row(record, 0));

        MultiselectEditor multi = tapRow(record, 1, MultiselectEditor.class);
        ListView options = multi.findViewById(R.id.picklist);
        // Blue is tapped before Red, yet the row lists Red first, so the shown order follows the
        // options and not the taps.
        shadowOf(options).performItemClick(1);
        shadowOf(options).performItemClick(0);
        done(multi);
        assertEquals("Red, Blue", row(record, 1));

        submit(record);
        assertEquals("0:b", field(10));
        // The multiselect stores type 7 with each chosen key marked true; the checks use contains
        // because the key order is not fixed.
        assertTrue(field(11).startsWith("7:"));
        assertTrue(field(11).contains("\"r\":true"));
        assertTrue(field(11).contains("\"b\":true"));
    }

    @Test
    public void locationEditorFillsFromTheDevicesFix() throws Exception {
        form(37);
        // a new process: the location singleton starts on this run's location service
        Field helper = LocationHelper.class.getDeclaredField("_instance");
        // The field is private, so it is set through reflection; clearing it makes the helper get
        // built again on next use.
        helper.setAccessible(true);
        helper.set(null, null);
        PageEditActivity record = newRecord();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.25);
        // Month 10 and hour 22 in GregorianCalendar are the 11th month and 10 PM, which is what
        // the time text must begin with.
        fix.setTime(new GregorianCalendar(2023, 10, 14, 22, 13, 20).getTimeInMillis());
        // The last known fix is set on the same network provider before the editor opens, so the
        // editor can show it.
        shadowOf((LocationManager) record.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        LocationEditor location = tapRow(record, 0, LocationEditor.class);
        // Latitude is shown with six decimals: 45.5 becomes "45.500000".
        assertEquals("45.500000", ((TextView) location.findViewById(R.id.locationLatTxt)).getText().toString());
        // an evening fix reads as evening
        assertTrue(((TextView) location.findViewById(R.id.locationTimeTxt)).getText().toString().startsWith("11/14/2023 10:13:20 PM"));
        done(location);
        // The row text puts latitude and longitude on separate lines, each followed by a comma.
        assertTrue(row(record, 0).startsWith("Latitude:45.500000,\nLongitude:-73.250000,\n"));

        submit(record);
        assertTrue(field(10).startsWith("0:Latitude:45.500000,"));
    }

    @Test
    public void signatureImageAndDrawingEditorsSaveBitmaps() throws Exception {
        form(12, 11, 28);
        PageEditActivity record = newRecord();

        SignatureEditor signature = tapRow(record, 0, SignatureEditor.class);
        // A stroke is drawn first, so the surface has marks when it is accepted.
        stroke(signature.findViewById(R.id.signature_surface));
        // Accept closes the signature editor without the Done menu.
        signature.findViewById(R.id.accept_button).performClick();
        assertTrue(signature.isFinishing());
        assertNotNull(image(record, 0).getDrawable());

        ImageEditor picture = tapRow(record, 1, ImageEditor.class);
        picture.findViewById(R.id.pick_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dialog's click handling, which starts the camera screen for a result.
        shadowOf(Looper.getMainLooper()).idle();
        Intent cameraIntent = shadowOf(picture).getNextStartedActivityForResult().intent;
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        // the host has no camera: the test hands over the JPEG a device's camera would
        Bitmap shot = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The 16 by 16 red bitmap, compressed to JPEG at quality 90, is passed as the picture
        // bytes with no camera object.
        camera.onPictureTaken(jpeg.toByteArray(), null);
        assertTrue(camera.isFinishing());
        // The camera screen's result goes back to the image editor, which then has a picture to
        // save on Done.
        shadowOf(picture).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        done(picture);
        assertNotNull(image(record, 1).getDrawable());

        DrawingEditor drawing = tapRow(record, 2, DrawingEditor.class);
        stroke(drawing.findViewById(R.id.drawing_surface));
        drawing.findViewById(R.id.drawing_accept_button).performClick();
        // Accept stores the drawing here too, without a Done press.
        assertNotNull(image(record, 2).getDrawable());

        submit(record);
        // Signature and drawing are stored with field type 3, and the picked image with type 10.
        assertTrue(field(10).startsWith("3:"));
        assertTrue(field(11).startsWith("10:"));
        assertTrue(field(12).startsWith("3:"));
    }

    @Test
    public void cameraScreenAsksOnlyForSizesTheCameraSupports() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        SurfaceHolder holder = ((SurfaceView) camera.findViewById(R.id.camera_display)).getHolder();
        camera.surfaceCreated(holder);
        // Reporting the surface size lets the screen choose picture and preview sizes for the
        // camera.
        camera.surfaceChanged(holder, 0, 480, 800); // a portrait surface
        Camera.Parameters params = Camera.open().getParameters(); // the same camera's parameters
        // Both chosen sizes must be among the sizes that the camera parameters list as supported.
        assertTrue(params.getSupportedPictureSizes().contains(params.getPictureSize()));
        assertTrue(params.getSupportedPreviewSizes().contains(params.getPreviewSize()));
    }

    @Test
    public void fileUploadEditorOffersDownloadedFilesOfValidTypes() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Two files go into the public downloads directory: a small PDF and a two-byte .bin.
        Files.write(new File(downloads, "report.pdf").toPath(), "%PDF-1.4".getBytes());
        Files.write(new File(downloads, "tool.bin").toPath(), new byte[]{1, 2});
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // Both extensions get MIME types, so the .bin is left out by its type and not for lacking
        // one.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("bin", "application/octet-stream");
        form(49);
        PageEditActivity record = newRecord();

        FileUploadEditor upload = tapRow(record, 0, FileUploadEditor.class);
        ListView files = upload.findViewById(R.id.picklist);
        // Only one of the two files is offered, report.pdf, as the row shows below.
        assertEquals(1, files.getAdapter().getCount());
        shadowOf(files).performItemClick(0);
        done(upload);
        assertEquals("report.pdf", row(record, 0));

        submit(record);
        // The file name is stored as text with field type 0.
        assertEquals("0:report.pdf", field(10));
    }

    @Test
    public void scannerEditorSavesTheParsedLicence() {
        // Cast to Object so the array counts as one varargs element rather than being spread into
        // separate arguments.
        form((Object) new Object[]{15, "WIDGET_TYPE", "PDF"});
        PageEditActivity record = newRecord();

        ManateeScannerEditor scanner = tapRow(record, 0, ManateeScannerEditor.class);
        // the host gives no camera frames: the test hands over what the decoder reports for a licence
        BarcodeScanner.MWResult result = new BarcodeScanner.MWResult();
        result.type = 64;
        result.bytes = LICENCE.getBytes();
        // Sends the decoder's result straight to the scanner's handler; the screen finishes once
        // it has parsed the result.
        scanner.handleMessage(Message.obtain(scanner.getHandler(), 8, result));
        assertTrue(scanner.isFinishing());
        // The row shows the parsed licence fields as name=value text.
        assertTrue(row(record, 0).contains("name=JOHN DOE"));

        submit(record);
        String stored = field(10);
        // Stored as field type 7, with JSON keys such as address1 and expirationDate.
        assertTrue(stored.startsWith("7:"));
        assertTrue(stored.contains("\"address1\":\"1 MAIN ST\""));
        assertTrue(stored.contains("\"expirationDate\":\"20300131\""));
    }

    /**
     * Raw barcode text used as the decoder's bytes; the shown and stored values are parsed from
     * it.
     */
    static final String LICENCE = "@\n\u001e\rANSI 636000030001DL00310100DLDCSDOE\nDACJOHN\nDAG1 MAIN ST\n"
            + "DAISPRINGFIELD\nDAJIL\nDAK627010000\nDBA01312030\nDBB07041980\n";
}
