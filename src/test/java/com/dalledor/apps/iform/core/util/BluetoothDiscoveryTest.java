/*
 * Exercises the Zebra label screen BluetoothDiscovery. setUp writes a stored ZPL format into a
 * temporary folder named by the zebra.printer.dir property, inserts a page, three elements, one
 * record and its field values into the app database, and turns the shadow Bluetooth adapter on.
 * Tests reach the screen either from the record list's print menu or directly through
 * startPrinterList with a printRecordId extra, then check the printer rows, the
 * field-number-to-value map from createListOfItems, the label written under the same folder, and
 * the errors for no printer and for Bluetooth off. waitFor bridges the work done off the main
 * thread.
 */
package com.dalledor.apps.iform.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.PagesActivity;
import com.zebra.sdk.comm.BluetoothConnectionInsecure;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDiscoveryTest {
    /**
     * Address of the named printer, also used for the insecure connections in the map tests.
     */
    private static final String MAC = "00:11:22:33:44:55";

    /**
     * A fresh folder per test, so a label printed in one test never shows up in another.
     */
    @Rule
    public TemporaryFolder printerDir = new TemporaryFolder();

    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // The property and the format file must exist before any printer code runs; the print test
        // later finds its output under printed/ in this same folder.
        System.setProperty("zebra.printer.dir", printerDir.getRoot().getPath());
        new File(printerDir.getRoot(), "E").mkdirs();
        // The format declares fields 1 to 3 with ^FN, each followed by a quoted default; those
        // defaults are matched against element names.
        Files.write(new File(printerDir.getRoot(), "E/ORDER.ZPL").toPath(), ("^XA^DFE:ORDER.ZPL^FS"
                + "^FO20,20^A0N,30,30^FN1\"Customer\"^FS^FO20,60^A0N,30,30^FN2\"Qty\"^FS^FO20,100^FN3\"Note\"^FS^XZ")
                .getBytes(StandardCharsets.UTF_8));
        SQLiteDatabase db = EMApplication.getDatabase();
        // REFERENCE_ID_3 names the format file after 'zpl='.
        db.execSQL("INSERT INTO ZCPage (ID, NAME, LABEL, REFERENCE_ID_3) VALUES (?, ?, ?, ?)",
                new Object[]{901, "orders", "Orders", "zpl=ORDER.ZPL"});
        db.execSQL("INSERT INTO ZCElement (ID, PAGE_ID, NAME, LABEL, DATA_TYPE, SORT_ORDER) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{9011, 901, "Customer", "Customer", 1, 1});
        db.execSQL("INSERT INTO ZCElement (ID, PAGE_ID, NAME, LABEL, DATA_TYPE, SORT_ORDER) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{9012, 901, "Qty", "Qty", 1, 2});
        // This element is named in lower case 'note', so it does not match the format's 'Note'
        // field and field 3 is never filled.
        db.execSQL("INSERT INTO ZCElement (ID, PAGE_ID, NAME, LABEL, DATA_TYPE, SORT_ORDER) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{9013, 901, "note", "Note", 1, 3});
        // One record of page 901; the loop below gives it one text value per element, FIELD_TYPE 0
        // with the value in VALUE_TXT.
        db.execSQL("INSERT INTO ZCDataRecord (ID, NAME, PAGE_ID, PARENT_ID) VALUES (?, ?, ?, ?)",
                new Object[]{9901, "order 1", 901, 0});
        Object[][] fields = {{9011, "Ada"}, {9012, "3"}, {9013, "fragile"}};
        for (Object[] f : fields) {
            db.execSQL("INSERT INTO ZCDataField (PAGE_ID, ELEMENT_ID, RECORD_ID, FIELD_TYPE, VALUE_TXT) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{901, f[0], 9901, 0, f[1]});
        }
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts enabled in every test; the off test switches it back.
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Polls at most 500 times, idling the main looper and sleeping 10 ms per round, about five
     * seconds in all; the last idle delivers anything posted after the final check, and the
     * assertion fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Opens the printer list directly, with the record to print in the printRecordId extra.
     */
    private BluetoothDiscovery startPrinterList(long recordId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothDiscovery.class);
        intent.putExtra("printRecordId", recordId);
        return Robolectric.buildActivity(BluetoothDiscovery.class, intent).setup().get();
    }

    @Test
    public void printFromTheRecordListFillsTheStoredFormatWithTheRecordsValues() throws Exception {
        BluetoothDevice printer = adapter.getRemoteDevice(MAC);
        shadowOf(printer).setName("ZQ520");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(printer)));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PagesActivity.class).putExtra("PageId", 901L);
        PagesActivity records = Robolectric.buildActivity(PagesActivity.class, open).setup().get();
        ListView recordList = records.getListView();
        // A long click selects record 9901 for the context menu; choosing print then starts
        // BluetoothDiscovery.
        recordList.getOnItemLongClickListener().onItemLongClick(recordList, null, 1, 9901);
        records.onContextItemSelected(new RoboMenuItem(R.id.print));

        Intent print = shadowOf(records).getNextStartedActivity();
        assertEquals(BluetoothDiscovery.class.getName(), print.getComponent().getClassName());
        BluetoothDiscovery list = Robolectric.buildActivity(BluetoothDiscovery.class, print).setup().get();
        ListView printers = list.findViewById(R.id.listview);
        // The bonded printer appears only after background work, so the test waits for its single
        // row.
        waitFor(() -> printers.getAdapter().getCount() == 1);
        TextView row = (TextView) printers.getAdapter().getView(0, null, printers).findViewById(R.id.textview1);
        assertEquals("ZQ520", row.getText().toString());
        // Clicking row 0 picks the printer, and OK sends the label.
        printers.performItemClick(null, 0, 0);
        list.findViewById(R.id.okButton).performClick();

        // The label is expected as printed/label-1.zpl inside the printer folder.
        File label = new File(printerDir.getRoot(), "printed/label-1.zpl");
        waitFor(label::exists);
        Thread.sleep(100);
        // Fields 1 and 2 are replaced by ^FD with the record's values; field 3 keeps its ^FN
        // default because no element is named 'Note'.
        assertEquals("^XA^DFE:ORDER.ZPL^FS^FO20,20^A0N,30,30^FDAda^FS^FO20,60^A0N,30,30^FD3^FS^FO20,100^FN3\"Note\"^FS^XZ",
                new String(Files.readAllBytes(label.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void formatFieldsTakeTheValuesOfElementsWithTheSameName() throws Exception {
        // Drops the 'zpl=' prefix so the whole reference is taken as the file name.
        EMApplication.getDatabase().execSQL("UPDATE ZCPage SET REFERENCE_ID_3=? WHERE ID=?", new Object[]{"ORDER.ZPL", 901});
        BluetoothDiscovery list = startPrinterList(9901);
        // createListOfItems maps each format field number to the value of the element with the
        // same name.
        Map vars = list.createListOfItems(ZebraPrinterFactory.getInstance(new BluetoothConnectionInsecure(MAC)));
        // "Note" is not "note"; a reference without '=' is the file name itself
        assertEquals(Map.of(1, "Ada", 2, "3"), vars);
        // The E: drive prefix is put in front of the file name.
        assertEquals("E:ORDER.ZPL", list.zplFileAddress);
    }

    @Test
    public void aClearedFieldOrARemovedElementLeavesTheOtherValuesOnTheLabel() throws Exception {
        SQLiteDatabase db = EMApplication.getDatabase();
        // A null text value leaves field 1 out of the map rather than mapping it to an empty
        // string.
        db.execSQL("UPDATE ZCDataField SET VALUE_TXT=NULL WHERE ELEMENT_ID=?", new Object[]{9011});
        BluetoothDiscovery list = startPrinterList(9901);
        ZebraPrinter printer = ZebraPrinterFactory.getInstance(new BluetoothConnectionInsecure(MAC));
        assertEquals(Map.of(2, "3"), list.createListOfItems(printer));
        // With the element itself deleted, field 1 still drops out and field 2 is unchanged.
        db.execSQL("DELETE FROM ZCElement WHERE ID=?", new Object[]{9011});
        assertEquals(Map.of(2, "3"), list.createListOfItems(printer));
    }

    @Test
    public void aPrinterWithoutANameAddsNoRowSoRowsKeepTheirAddresses() throws Exception {
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:66");
        BluetoothDevice named = adapter.getRemoteDevice(MAC);
        shadowOf(named).setName("ZQ520");
        // LinkedHashSet keeps the unnamed device first, so a row for it would push the named
        // printer to position 1.
        shadowOf(adapter).setBondedDevices(new java.util.LinkedHashSet<>(java.util.List.of(unnamed, named)));
        BluetoothDiscovery list = startPrinterList(9901);
        ListView printers = list.findViewById(R.id.listview);
        waitFor(() -> printers.getAdapter().getCount() == 1);
        // Row 0 must map to the named printer's address, not to the first bonded device.
        printers.performItemClick(null, 0, 0);
        assertEquals(MAC, list.address);
    }

    @Test
    public void withNoPrinterFoundTheListStaysEmptyAndOkReportsTheConnectionError() throws Exception {
        BluetoothDiscovery list = startPrinterList(9901);
        ListView printers = list.findViewById(R.id.listview);
        // OK with no printer chosen tries a connection to a null address, and the failure is
        // logged under the Arvenna tag.
        list.findViewById(R.id.okButton).performClick();
        waitFor(() -> ShadowLog.getLogsForTag("Arvenna").stream()
                .anyMatch(l -> l.msg.equals("error mesage = Could not connect to device: null")));
        assertEquals(0, printers.getAdapter().getCount());
        // No printed folder means no label was written.
        assertFalse(new File(printerDir.getRoot(), "printed").exists());
    }

    @Test
    public void withBluetoothOffDiscoveryShowsTheError() throws Exception {
        // With the adapter off, opening the list is enough to raise an alert dialog.
        shadowOf(adapter).setEnabled(false);
        startPrinterList(9901);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bluetooth is off", shadowOf(dialog).getMessage().toString());
    }
}
