/*
 * Represents one form element row from the ZCElement table. It offers static page queries and
 * turns raw stored values into display strings. The page queries return element objects that hold
 * only a primary key, so callers must call load() before reading other properties. load() reads
 * the row once, using a label in the device language when one exists. It then loads the dependent
 * notify list and builds number formatters from a step value kept in reference ID 1.
 * getDisplayData chooses a formatting path by data type, using the option list, the multi-select
 * set or the action user list.
 */
package com.dalledor.apps.iform.core.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.util.ZLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("rawtypes")
public class ZCElement {

    /**
     * Set by load() so later calls return at once; it is never cleared, so the stored row is read
     * only once per instance.
     */
    boolean _loaded;
    /**
     * Raised by the showing and updated setters when a value changes, and cleared at the end of
     * load().
     */
    boolean _dirty;
    boolean _isShowing;
    boolean _isUpdated = false;
    private long _primaryKey;
    private int _pageId;
    private String _name;
    private String _description;
    private int _version;
    private Date _createdDate;
    private String _createdBy;
    private Date _modifiedDate;
    private String _modifiedBy;
    private String _columnName;
    private int _dataType;
    private int _dataSize;
    private String _widgetType;
    private String _label;
    private String _validationMessage;
    private String _unitOfMeasurement;
    private int _sortOrder;
    private long _optionListId;
    private String _defaultValue;
    private String _lowValue;
    private String _highValue;
    private boolean _isNotable;
    private boolean _isRequired;
    private boolean _isConditional;
    private int _conditionalElementId;
    private String _conditionalValue;
    private boolean _isServerValidate;
    private String _clientValidation;
    private boolean _isDisabled;
    private String _referenceId1;
    private String _referenceId2;
    private String _referenceId3;
    private String _referenceId4;
    private String _referenceId5;
    private String _dynamicValue;
    private boolean _isReadOnly;
    private String _attachmentLink;
    private String _smartTblSearch;
    private String _smartTblSearchCol;
    private List _notifyElementList;
    private Bitmap _labelIcon;
    private int _keyboardType;
    private String _dynamicLabel;

    /**
     * The "#" pattern drops all fraction digits, so both formatters round to whole numbers until
     * load() finds a decimal step value and replaces them.
     */
    private DecimalFormat mNumberDecimalFormat = new DecimalFormat("#", new DecimalFormatSymbols(Locale.US));          // locale-independent format
    private DecimalFormat mLocalizedNumberDecimalFormat = new DecimalFormat("#");   // used to format values to display

    /**
     * Built lazily by initializeOptionList or the display-data methods from _optionListId; it
     * stays null until one of them runs.
     */
    ZCOptionList _optionList;
    private ZCUser[] _actionOptionList;    // for action user option list
    /**
     * Zero-based position of this element within the result of the page query that created it.
     */
    int _internalIndex;

    // Returns a map of the page's enabled elements, keyed by primary key, in sort order
    public static HashMap getElementsForPage(long idKey) {
        ZCElement[] rootElements = getElementForPageBySortOrder(idKey);
        // The LinkedHashMap keeps insertion order, so iterating the returned HashMap still follows
        // SORT_ORDER.
        LinkedHashMap<Long, ZCElement> elements = new LinkedHashMap<>(rootElements.length);
        for (ZCElement element : rootElements) {
            elements.put(element.getPrimaryKey(), element);
        }
        return elements;
    }

    public static ZCElement[] getElementForPageBySortOrder(long pageId) {
        SQLiteDatabase db = EMApplication.getDatabase();
        // The CAST makes the sort numeric, so a sort order of 10 comes after 9 rather than after
        // 1.
        Cursor cursor = db.rawQuery(
                "SELECT ID FROM ZCElement " +
                        "WHERE (IS_DISABLED IS NULL OR IS_DISABLED<>1) AND PAGE_ID=? " +
                        "ORDER BY CAST(SORT_ORDER as INTEGER)",
                new String[] { Long.toString(pageId) });

        try {
            List<ZCElement> elements = new ArrayList<>();
            if (cursor.moveToFirst()) {
                int index = 0;
                do {
                    // Only the primary key is set here; every other property stays at its default
                    // until load() is called.
                    ZCElement element = new ZCElement(cursor.getLong(0));
                    // Positions count from 0 in SORT_ORDER order, skipping disabled rows, which
                    // the query excludes.
                    element.setInternalIndex(index++);
                    elements.add(element);
                } while (cursor.moveToNext());
            }
            return elements.toArray(new ZCElement[elements.size()]);
        } finally {
            // The finally block closes the cursor even if building an element throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same query and numbering as the sort-order variant, narrowed to one data type; positions
     * count only the matching rows.
     */
    public static ZCElement[] getElementForPageByDataType(long pageId, int dataType) {
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT ID FROM ZCElement " +
                "WHERE (IS_DISABLED IS NULL OR IS_DISABLED<>1) AND PAGE_ID=? AND DATA_TYPE=? " +
                "ORDER BY CAST(SORT_ORDER as INTEGER)",
                new String[] { Long.toString(pageId), Integer.toString(dataType) });

        try {
            List<ZCElement> elements = new ArrayList<>();
            if (cursor.moveToFirst()) {
                int index = 0;
                do {
                    ZCElement element = new ZCElement(cursor.getLong(0));
                    element.setInternalIndex(index++);
                    elements.add(element);
                } while (cursor.moveToNext());
            }
            return elements.toArray(new ZCElement[elements.size()]);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Find the element PK using element name
    public static long getElementIdFromElementName(String elementName, long pageId) {
        // A result of 0 means no element with that name exists on the page.
        long idKey = 0;
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT ID FROM ZCElement WHERE NAME=? AND PAGE_ID=?",
                new String[] { elementName, Long.toString(pageId) });

        try {
            if (cursor.moveToFirst()) {
                // If several rows match, the loop keeps the ID from the last row the cursor
                // returns.
                do {
                    idKey = cursor.getLong(0);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return idKey;
    }

    /**
     * Creates an unloaded element; call load() to fill its fields from the database.
     */
    public ZCElement(long primaryKey) {
        _primaryKey = primaryKey;
    }

    public int getPageId() {
        return _pageId;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public String getValidationMessage() {
        return _validationMessage;
    }

    public int getDataType() {
        return _dataType;
    }

    public int getDataSize() {
        return _dataSize;
    }

    public String getWidgetType() {
        return _widgetType;
    }

    public String getLabel() {
        return _label;
    }

    public int getSortOrder() {
        return _sortOrder;
    }

    public long getOptionListId() {
        return _optionListId;
    }

    public String getLowValue() {
        return _lowValue;
    }

    public String getHighValue() {
        return _highValue;
    }

    public String getDynamicValue() {
        return _dynamicValue;
    }

    /**
     * True only for a non-null, non-empty dynamic value; hasDynamicLabel applies the same rule to
     * the dynamic label.
     */
    public boolean hasDynamicValue() {
        return _dynamicValue != null && _dynamicValue.length() > 0;
    }

    public String getDynamicLabel() {
        return _dynamicLabel;
    }

    public boolean hasDynamicLabel() {
        return _dynamicLabel != null && _dynamicLabel.length() > 0;
    }

    /**
     * The primitive field is boxed, so the result is never null.
     */
    public Boolean isReadOnly() {
        return _isReadOnly;
    }

    public Boolean isRequired() {
        return _isRequired;
    }

    public String getConditionalValue() {
        return _conditionalValue;
    }

    public String getClientValidation() {
        return _clientValidation;
    }

    public Boolean isDisabled() {
        return _isDisabled;
    }

    public String getReferenceId1() {
        return _referenceId1;
    }

    public String getReferenceId4() {
        return _referenceId4;
    }

    public String getReferenceId5() {
        return _referenceId5;
    }

    /**
     * With no argument, returns the formatter that uses the device locale's symbols, meant for
     * display.
     */
    public DecimalFormat getNumberDecimalFormat() {
        return getNumberDecimalFormat(true);
    }

    public DecimalFormat getNumberDecimalFormat(boolean localized) {
        return localized ? mLocalizedNumberDecimalFormat : mNumberDecimalFormat;
    }

    public String getAttachmentLink() {
        return _attachmentLink;
    }

    public String getSmartTblSearchCol() {
        return _smartTblSearchCol;
    }

    public String getSmartTblSearch() {
        return _smartTblSearch;
    }

    public Boolean isShowing() {
        return _isShowing;
    }

    /**
     * The boxed argument is unboxed for the comparison; the element is marked dirty only when the
     * value actually changes.
     */
    public void setIsShowing(Boolean isShowing) {
        if (_isShowing != isShowing) {
            _dirty = true;
            _isShowing = isShowing;
        }
    }

    public void setIsUpdated(Boolean isUpdated) {
        if (_isUpdated != isUpdated) {
            _dirty = true;
            _isUpdated = isUpdated;
        }
    }

    /**
     * Set by the page queries to the element's position in their result.
     */
    public void setInternalIndex(int i) {
        _internalIndex = i;
    }

    public Bitmap getLabelIcon() {
        return _labelIcon;
    }

    public int getKeyboardType() {
        return _keyboardType;
    }

    public long getPrimaryKey() {
        return _primaryKey;
    }

    public List getNotifyElementList() {
        return _notifyElementList;
    }

    public ZCOptionList getOptionList() {
        return _optionList;
    }

    public void setOptionList(ZCOptionList optionList) {
        _optionList = optionList;
    }

    /**
     * Builds and loads the option list only once, and only when the element references a list,
     * meaning a non-zero ID.
     */
    public void initializeOptionList() {
        if (_optionList == null && _optionListId != 0) {
            _optionList = new ZCOptionList(_optionListId);
            _optionList.load();
        }
    }

    public ZCUser[] getActionOptionList () {
        return _actionOptionList;
    }

    /**
     * Converts a stored option value into its label, or into its key when returnKey is set. Null,
     * non-String and non-Number values, negative numbers and empty strings all give "". A Number
     * is read as a sort order, and a String as an option key. Any lookup that finds nothing also
     * gives "".
     */
    public String getOptionListDisplayData(Object value, boolean returnKey) {
        ZLog.v("ZCElement", "Getting optionlist display data " + value);
        String result = "";
        if (value != null && (value instanceof String || value instanceof Number)) {
            if (!(value instanceof Number && ((Number) value).intValue() < 0) &&
                !(value instanceof String && ((String) value).isEmpty())) {
                result = null;
                // Creates the option list without calling load() on it, unlike
                // initializeOptionList.
                if (_optionList == null) {
                    _optionList = new ZCOptionList(_optionListId);
                }
                if (value instanceof Number) {
                    // if passed in a number, look up the option with that sort order and return that
                    int index = ((Number)value).intValue();
                    result = returnKey ? _optionList.getKeyForSortOrder(index) : _optionList.getLabelForSortOrder(index);
                } else if (value instanceof String) {
                    String optionKey = (String) value;
                    // otherwise, look up the key and return the data
                    String tmpLabel = _optionList.getLabelForKey(optionKey);
                    // With returnKey set, the key itself is returned only when it has a label; an
                    // unknown key becomes null, and then "" below.
                    result = returnKey ? (tmpLabel != null) ? optionKey : null : tmpLabel;
                }
                result = (result == null) ? "" : result;
            }
        }
        return result;
    }

    /**
     * Converts a multi-select value into a comma-separated string of labels, or keys when
     * returnKey is set. The value is either an Integer array of flags or a HashMap keyed by option
     * key. Other types and empty values give "".
     */
    public String getMultiSelectDisplayData(Object value, boolean returnKey) {
        ZLog.v("ZCElement", "Getting multiselect display data " + value);
        String result = "";
        if (value != null) {
            if (value instanceof Integer[] || value instanceof HashMap) {
                if (!(value instanceof Integer[] && ((Integer[]) value).length == 0) &&
                    !(value instanceof HashMap && ((HashMap) value).isEmpty())) {
                    if (_optionList == null) {
                        _optionList = new ZCOptionList(_optionListId);
                    }
                    List<String> stringsList = new ArrayList<>();
                    if (_optionList != null) {
                        String optionKey;
                        if (value instanceof Integer[]) {
                            // get labels using option sort order number
                            Integer[] intArray = (Integer[]) value;
                            for (int nIndex = 0; nIndex < intArray.length; nIndex++) {
                                // The array position, not the stored number, chooses the option.
                                // For example, {0, 1, 1} selects the options at sort orders 1 and
                                // 2.
                                if (intArray[nIndex] > 0) {
                                    optionKey = returnKey ? _optionList.getKeyForSortOrder(nIndex) : _optionList.getLabelForSortOrder(nIndex);
                                    if (optionKey != null) {
                                        stringsList.add(optionKey);
                                    }
                                }
                            }
                        } else {
                            // The TreeMap orders the map's keys by their option sort order, so the
                            // output follows list order rather than hash order.
                            TreeMap<Integer, String> labelMap = new TreeMap<>();
                            // get labels using option keys
                            for (String key : ((HashMap<String, Integer>) value).keySet()) {
                                int nIndex = _optionList.getSortOrderForKey(key);
                                // Keys missing from the option list are dropped from the output.
                                if (nIndex == -1) {    // key not valid
                                    optionKey = null;
                                } else {
                                    optionKey = returnKey ? key : _optionList.getLabelForKey(key);
                                }
                                if (optionKey != null) {
                                    labelMap.put(nIndex, optionKey);
                                }
                            }
                            for (Integer nIndex : labelMap.keySet()) {
                                stringsList.add(labelMap.get(nIndex));
                            }
                        }
                    }
                    // Joins with ", ", e.g. "Red, Blue"; if nothing matched, the result is "".
                    result = StringUtils.join(stringsList.toArray(new String[stringsList.size()]), ", ");
                }
            }
        }
        return result;
    }

    public String getDisplayData(Object value) {
        return getDisplayData(value, false);
    }

    /**
     * Chooses a formatter by _dataType. Types 3, 4 and 5 format only Date values, using the
     * application date, time and date-time formats; any other value gives "". Types 7 and 8 go to
     * the option list, 9 to the multi-select path and 24 to the action user list. Types 11 and 13
     * always show "CAPTURED" and type 12 shows "SIGNED".
     */
    public String getDisplayData(Object value, boolean returnKey) {
        String result = "";
        if (value == null) { // REMEMBER to make sure you return "" for nil'd values
            result = "";
        } else if (_dataType == 3) {
            if (value instanceof Date) {
                result = EMApplication.DefaultDateFormat.format(value);
            }
        } else if (_dataType == 4) {
            if (value instanceof Date) {
                result = EMApplication.DefaultTimeFormat.format(value);
            }
        } else if (_dataType == 5) {
            if (value instanceof Date) {
                result = EMApplication.DefaultDateTimeFormat.format(value);
            }
        } else if (_dataType == 7 || _dataType == 8) {
            result = getOptionListDisplayData(value, returnKey);
        } else if (_dataType == 9) {
            result = getMultiSelectDisplayData(value, returnKey);
        } else if (_dataType == 10 || _dataType == 46) {
            // Uses the localized formatter, whose decimal count load() sets from the step value.
            // A value stored as text is shown as it is.
            DecimalFormat numberFormat = getNumberDecimalFormat();
            result = value instanceof Number ? numberFormat.format(value) : value.toString();
        } else if (_dataType == 24) {
            result = getNonOptionListDisplayData(value);
        } else if (_dataType == 11) {
            result = "CAPTURED";
        } else if (_dataType == 12) {
            result = "SIGNED";
        } else if (_dataType == 13) {
            result = "CAPTURED";
        } else {
            // Fallback path. Numbers keep up to 13 fraction digits with trailing zeros dropped, so
            // 2.50 shows as "2.5" and 3.0 as "3". Anything else uses toString().
            if (value instanceof Number) {
                DecimalFormat myFormatter = new DecimalFormat("0.#############");
                result = myFormatter.format(value);
            } else {
                result = value.toString();
            }

        }
        return result;
    }

    /**
     * Turns a stored user reference into a user name. Null, negative numbers and empty strings
     * give "". A String counts only if it matches a known user name. A Long is read as a user ID.
     * Any other Number is an index into the action option list. Results that find no user become
     * "".
     */
    public String getNonOptionListDisplayData(Object value) {
        String result = "";
        if (!(value == null && !(value instanceof Number) && !(value instanceof String)) &&
                !(value instanceof Number && ((Number)value).intValue() < 0) &&
                !(value instanceof String && ((String)value).isEmpty())) {

            result = null;
            // load the action option list; the regular option list is not used here
            loadActionOptionList();
            if (_actionOptionList != null) {
                if (value instanceof String) {
                    // check the username is valid by getting the ID.
                    long idKey = ZCUser.getUserIdByUserName((String)value);
                    if (idKey > 0) { // user is valid, display username
                        result = (String)value;
                    } else {    // not a valid username.
                        result = null;
                    }
                } else if (value instanceof Long) {
                    ZCUser user = new ZCUser((Long)value);
                    result = user.getUserName();
                    if (result.isEmpty()) {
                        result = null;
                    }
                } else if (value instanceof Number) {
                    // if passed in a number, look up the option with that sort order and return that
                    int optionIndex = ((Number)value).intValue();
                    // Guards against an index past the end of the array and against empty slots
                    // before reading the user name.
                    if (!(_actionOptionList.length <= optionIndex || _actionOptionList[optionIndex] == null)) {
                        result = _actionOptionList[optionIndex].getUserName();
                        if (result.isEmpty()) {
                            result = null; // option does not exist
                        }
                    } else {
                        result = null;  // not a valid index in option list
                    }
                }
            }
            // Any failed lookup, and the case where the action list failed to load, end here as
            // "".
            result = result == null ? "" : result;
        }
            return result;
    }

    /**
     * Fetches the users available to the current application user for this element's page; this
     * depends on _pageId, which load() sets.
     */
    private void loadActionUserOptionList() {
        _actionOptionList = ZCUser.getAllUsersForUser(EMApplication.getUserName(), _pageId);
    }

    /**
     * Loads the list only for type 24 elements, and only the first time.
     */
    public void loadActionOptionList() {
        if (_dataType == 24) {
            if (_actionOptionList == null) {
                loadActionUserOptionList();
            }
        }
    }

    /**
     * Reads the IDs of the elements listed as dependents of this one in ZCElementDependency. The
     * list is created only when rows exist; otherwise _notifyElementList keeps its previous value,
     * which is null on a fresh instance.
     */
    public void loadNotifyElementList () {
        SQLiteDatabase db = EMApplication.getDatabase();
        Cursor cursor = db.query(
                "ZCElementDependency", new String[] { "NOTIFY_ELEMENT_ID" },
                "PARENT_ELEMENT_ID=?", new String[] { Long.toString(_primaryKey) },
                null, null, null);

        try {
            if (cursor.moveToFirst()) {
                // Sized from the row count so the list does not need to grow while it is filled.
                _notifyElementList = new ArrayList<Long>(cursor.getCount());
                do {
                    long l = cursor.getLong(0);
                    _notifyElementList.add(l);
                    ZLog.v("ZCElement", String.format(Locale.US,
                            "%d => %d", _primaryKey, l));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the element row once and caches it. If no row matches the key, the fields keep their
     * defaults, but the element is still marked loaded.
     */
    public void load() {
        if (_loaded) {
            return;
        }

        // Chinese is split by country: CHN maps to "zh-Hans" and any other country to "zh-Hant".
        // Every other language uses its plain code, such as "en".
        String country = Locale.getDefault().getISO3Country();
        String languageCode = Locale.getDefault().getLanguage();

        if (languageCode.equalsIgnoreCase("zh")) {
            if (country.equalsIgnoreCase("CHN")) {
                languageCode = "zh-Hans";
            } else {
                languageCode = "zh-Hant";
            }
        } else {
            languageCode = Locale.getDefault().getLanguage();
        }
        SQLiteDatabase db = EMApplication.getDatabase();
        // The label comes from the first joined ZCElementLabel row for the language, then the
        // second, then the element's own LABEL column.
        Cursor cursor = db.rawQuery(
                "SELECT e.ID, e.PAGE_ID, e.NAME, e.DESCRIPTION, e.VERSION, e.CREATED_DATE, " +
                         "e.CREATED_BY, e.MODIFIED_DATE, e.MODIFIED_BY, e.COLUMN_NAME, e.DATA_TYPE, " +
                         "e.DATA_SIZE, e.WIDGET_TYPE, ifnull(el.LABEL, ifnull(el2.LABEL, e.LABEL)) AS LABEL, " +
                         "e.UNIT_OF_MEASUREMENT, " +
                         "e.SORT_ORDER, e.OPTION_LIST_ID, e.DEFAULT_VALUE, e.LOW_VALUE, " +
                         "e.HIGH_VALUE, e.IS_NOTABLE, e.IS_REQUIRED, e.IS_CONDITIONAL, " +
                         "e.CONDITIONAL_ELEMENT_ID, e.CONDITION_VALUE, e.IS_SERVER_VALIDATE, " +
                         "e.CLIENT_VALIDATION, e.IS_DISABLED, e.REFERENCE_ID_1, e.REFERENCE_ID_2, " +
                         "e.REFERENCE_ID_3, e.REFERENCE_ID_4, e.REFERENCE_ID_5, e.DYNAMIC_VALUE, " +
                         "e.ATTACHMENT_LINK, e.IS_READONLY, e.VALIDATION_MESSAGE, e.SMART_TBL_SEARCH, " +
                         "e.SMART_TBL_SEARCH_COL, e.LABEL_ICON, e.KEYBOARD_TYPE, e.DYNAMIC_LABEL " +
                "FROM ZCElement AS e " +
                "left join ZCElementLabel AS el on e.PAGE_ID = el.PAGE_ID AND e.ID = el.ELEMENT_ID " +
                        "AND el.LANG_CODE=? " +
                "left join ZCElementLabel AS el2 on e.PAGE_ID = el2.PAGE_ID AND e.ID = el2.ELEMENT_ID " +
                        "AND el2.LANG_CODE=? " +
                "WHERE e.ID=?",
                new String[] { languageCode, languageCode, Long.toString(_primaryKey) });

        try {
            if (cursor.moveToFirst()) {
                _pageId = cursor.getInt(1);
                _name = cursor.getString(2);
                _description = cursor.getString(3);
                _version = cursor.getInt(4);
                // The columns hold seconds, so they are multiplied by 1000 to get the milliseconds
                // that Date expects.
                _createdDate = new Date(cursor.getLong(5) * 1000L);
                _createdBy = cursor.getString(6);
                _modifiedDate = new Date(cursor.getLong(7) * 1000L);
                _modifiedBy = cursor.getString(8);
                _columnName = cursor.getString(9);
                _dataType = cursor.getInt(10);
                _dataSize = cursor.getInt(11);
                // Null text columns are turned into "" here so callers can call string methods
                // without a null check.
                _widgetType = cursor.getString(12) != null ? cursor.getString(12) : "";
                _label = cursor.getString(13);
                _unitOfMeasurement = cursor.getString(14);
                _sortOrder = cursor.getInt(15);
                _optionListId = cursor.getInt(16);
                _defaultValue = cursor.getString(17);
                _lowValue = cursor.getString(18) != null ? cursor.getString(18) : "";
                _highValue = cursor.getString(19) != null ? cursor.getString(19) : "";
                _isNotable = cursor.getInt(20) == 1;
                _isRequired = cursor.getInt(21) == 1;
                _isConditional = cursor.getInt(22) == 1;
                _conditionalElementId = cursor.getInt(23);
                _conditionalValue = cursor.getString(24);
                _isServerValidate = cursor.getInt(25) == 1;
                _clientValidation = cursor.getString(26);
                _isDisabled = cursor.getInt(27) == 1;
                _referenceId1 = cursor.getString(28);
                _referenceId2 = cursor.getString(29);
                _referenceId3 = cursor.getString(30);
                _referenceId4 = cursor.getString(31);
                _referenceId5 = cursor.getString(32);
                _dynamicValue = cursor.getString(33);
                _attachmentLink = cursor.getString(34);
                _isReadOnly = cursor.getInt(35) == 1;
                _validationMessage = cursor.getString(36) != null ? cursor.getString(36) : "";
                _smartTblSearch = cursor.getString(37) != null ? cursor.getString(37) : "";
                _smartTblSearchCol = cursor.getString(38) != null ? cursor.getString(38) : "";
                // The icon is decoded only when a blob is present; otherwise _labelIcon stays
                // null.
                byte[] labelIconBlob = cursor.getBlob(39);
                if (labelIconBlob != null) {
                    _labelIcon = BitmapFactory.decodeByteArray(labelIconBlob, 0, labelIconBlob.length);
                }
                _keyboardType = cursor.getInt(40);
                _dynamicLabel = cursor.getString(41);

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Runs even when the element row was missing.
        loadNotifyElementList();

        _loaded = true;
        _dirty = false;

        // setup the number formatters, decimals based on the counter/range step value
        if ((_dataType == 46 || _dataType == 10) && _referenceId1 != null && _referenceId1.length() > 0) {
            String keyToSearch = _dataType == 46
                    ? "COUNTER_STEPVALUE=([0-9]+(\\.[0-9]+)?)"
                    : "RANGE_STEPVALUE=([0-9]+(\\.[0-9]+)?)";
            Pattern p = Pattern.compile(keyToSearch);
            Matcher m = p.matcher(_referenceId1);
            if (m.find()) {
                try {
                    String ref1Value = m.group(1);
                    int decimalPoint = ref1Value.indexOf(".");

                    if (decimalPoint >= 0) {
                        String decimals = ref1Value.substring(
                            decimalPoint + 1);   // cut decimal part
                        // For "RANGE_STEPVALUE=0.25" the group is "0.25" and the fraction is "25",
                        // giving "0.00". A whole-number step such as "5" has no '.', so the "#"
                        // formatters stay in place.
                        String desiredFormat = "0."
                            + StringUtils.repeat("0", decimals.length());
                        mNumberDecimalFormat = new DecimalFormat(desiredFormat,
                            new DecimalFormatSymbols(Locale.US));

                        // The same pattern is built without explicit symbols, so it uses the
                        // device locale's separators; for a German device 1.5 displays as "1,50".
                        mLocalizedNumberDecimalFormat = new DecimalFormat("0." + StringUtils.repeat("0", ref1Value.substring(decimalPoint + 1).length()));
                    }
                } catch (NumberFormatException e) {
                    // ignore, just continue
                }
            }
        }
    }
}
