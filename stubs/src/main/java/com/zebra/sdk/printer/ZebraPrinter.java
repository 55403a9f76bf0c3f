// Stand-in for the Zebra printer SDK's ZebraPrinter (not served): keeps stored formats as files in the folder of -Dzebra.printer.dir and writes each printed label to its "printed" subfolder.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stored format "E:LABEL.ZPL" is the file E/LABEL.ZPL in the printer folder. A printed label is
 * that format with each ^FN field given a value replaced by ^FD and the value, written as
 * printed/label-N.zpl (N counts from 1).
 */
public class ZebraPrinter {
    private static final Pattern FIELD = Pattern.compile("\\^FN(\\d+)(?:\"([^\"]*)\")?");

    public static File folder() {
        return new File(System.getProperty("zebra.printer.dir",
                new File(System.getProperty("java.io.tmpdir"), "zebra-printer").getPath()));
    }

    ZebraPrinter() {
    }

    private static File storedFormat(String formatPath) {
        return new File(folder(), formatPath.replaceFirst(":", "/"));
    }

    public byte[] retrieveFormatFromPrinter(String formatPath) throws ConnectionException {
        try {
            return Files.readAllBytes(storedFormat(formatPath).toPath());
        } catch (IOException e) {
            throw new ConnectionException("No stored format " + formatPath);
        }
    }

    public FieldDescriptionData[] getVariableFields(String formatContents) {
        List<FieldDescriptionData> fields = new ArrayList<FieldDescriptionData>();
        Matcher m = FIELD.matcher(formatContents);
        while (m.find()) {
            fields.add(new FieldDescriptionData(Integer.parseInt(m.group(1)), m.group(2)));
        }
        return fields.toArray(new FieldDescriptionData[0]);
    }

    public synchronized void printStoredFormat(String formatPath, Map<Integer, String> vars) throws ConnectionException {
        String format = new String(retrieveFormatFromPrinter(formatPath), StandardCharsets.UTF_8);
        Matcher m = FIELD.matcher(format);
        StringBuffer label = new StringBuffer();
        while (m.find()) {
            String value = vars.get(Integer.parseInt(m.group(1)));
            m.appendReplacement(label, Matcher.quoteReplacement(value == null ? m.group() : "^FD" + value));
        }
        m.appendTail(label);
        File printed = new File(folder(), "printed");
        printed.mkdirs();
        try {
            int n = 1;
            while (new File(printed, "label-" + n + ".zpl").exists()) {
                n++;
            }
            Files.write(new File(printed, "label-" + n + ".zpl").toPath(), label.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        }
    }
}
