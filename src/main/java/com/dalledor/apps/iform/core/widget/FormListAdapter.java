/*
 * Feeds a list of top-level forms from the ZCPage table (rows with IS_SUB=0 and IS_LOOKUP=0, in
 * SORT_ORDER) into row views. newView inflates a row and stores its child views in a ViewHolder
 * tag. bindView then fills the row with the icon, label, branding colors, per-state record counts,
 * a disabled cover and an info button that opens FormInfoActivity for the page. Branding colors
 * are parsed from REFERENCE_ID_5 once per page and cached in mFormCustomization, which
 * changeCursor resets.
 */
package com.dalledor.apps.iform.core.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;
import com.dalledor.apps.iform.core.activities.FormInfoActivity;
import com.dalledor.apps.iform.core.data.ZCCompanyInfo;
import com.dalledor.apps.iform.core.data.ZCDataRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormListAdapter extends CursorAdapter {
	private LayoutInflater mInflater;
	
	/**
	 * Maps a page id (a boxed Long) to a six-item list: border flag as 1 or 0, border color, label
	 * color, info bar color, info text color and record status color, in that order. bindView
	 * reads the list back by these same indices.
	 */
	private HashMap mFormCustomization;
	
	Context mContext;

	public FormListAdapter(Context context) {
		//Call Super with null cursor so it doesn't query. We'll set the cursor later.
		super(context, null);
		
		//Query DB
		final Cursor cursor = EMApplication.getDatabase().query("ZCPage", new String[] {"ID as _id", "LABEL", "MODIFIED_DATE", "ICON", "REFERENCE_ID_5", "IS_DISABLED"}, "IS_SUB=0 AND IS_LOOKUP=0", null, null, null, "SORT_ORDER");
		// ID is aliased to _id because CursorAdapter needs that column. bindView reads columns by
		// position (0 id, 1 LABEL, 3 ICON, 4 REFERENCE_ID_5, 5 IS_DISABLED), so reordering this
		// projection shifts every one of them.
		changeCursor(cursor);
		
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public void changeCursor(Cursor cursor)
	{
		super.changeCursor(cursor);
		
		// Cleared on each cursor swap so colors cached from an old result set are dropped. Because
		// the constructor calls changeCursor, the map exists before the first bindView.
		mFormCustomization = new HashMap();
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Final so the click listener below can capture it. Each bind installs a fresh listener,
		// so a recycled row opens the page it currently shows.
		final long pageId = cursor.getLong(0);
		
		ZCCompanyInfo companyInfo = ZCCompanyInfo.getSharedCompanyInfo();
		
		// The holder was set by newView, which CursorAdapter calls for any row that has no view to
		// reuse.
		ViewHolder holder = (ViewHolder)view.getTag();
		
		//Set icon
		byte[] iconData = cursor.getBlob(3);
		// A null ICON hides the image with GONE, so the label takes its space.
		if (iconData != null)
		{
			holder.iconImage.setVisibility(View.VISIBLE);
			holder.iconImage.setImageBitmap(BitmapFactory.decodeByteArray(iconData, 0, iconData.length));
		}
		else
			holder.iconImage.setVisibility(View.GONE);
		
		// Defaults used when no branding entry applies: no border, opaque black label and status
		// colors, and the company's base and top text colors for the info bar.
		boolean customBorder = false;
		int customBorderColor = 0;
		int customTextColor = 0xFF000000;
		int customInfoColor = companyInfo.getBaseColorInt();
		int customInfoTextColor = companyInfo.getTopTextColorInt();
		int recordIndicatorColor = 0xFF000000;
		
		// A cached page skips the string parsing.
		if (mFormCustomization.containsKey(pageId))
		{
			ArrayList customs = (ArrayList)mFormCustomization.get(pageId);
			
			customBorder = ((Integer)customs.get(0)).intValue() != 0 ? true : false;
			customBorderColor = (Integer)customs.get(1);
			customTextColor  = (Integer)customs.get(2);
			customInfoColor = (Integer)customs.get(3);
			customInfoTextColor = (Integer)customs.get(4);
			recordIndicatorColor = (Integer)customs.get(5);
		}
		else
		{
			String resourceExtras = cursor.getString(4);
			
			if (resourceExtras != null)
			{
				// REFERENCE_ID_5 holds semicolon-separated KEY=VALUE entries. Each trimmed entry
				// is tested against all five keys, so a later entry for the same key overrides an
				// earlier one.
				String[] resourceDict = resourceExtras.split(";");
				
				for (String resourceLine : resourceDict)
				{
					resourceLine = resourceLine.trim();
						
					// Only an optional # and six uppercase hex digits match, so lowercase values
					// keep the default. find() is not anchored, so extra characters after the six
					// digits are ignored. Example: FORMBRANDING_BORDERCOLOR=#1A2B3C captures
					// 1A2B3C, and parseColor gives opaque 0xFF1A2B3C.
					Pattern pattern = Pattern.compile("FORMBRANDING_BORDERCOLOR=#?([A-F0-9]{6})");
					Matcher matcher = pattern.matcher(resourceLine);
					if (matcher.find())
					{
						String color = matcher.group(1);
						
						try
						{
							customBorderColor = Color.parseColor("#" + color);
							// The border is switched on only when its color parses; the other keys
							// change colors but set no flag.
							customBorder = true;
						}
						catch (Exception e)
						{
							//Keep default
						}
					}
					
					pattern = Pattern.compile("FORMBRANDING_FORMLABELCOLOR=#?([A-F0-9]{6})");
					matcher = pattern.matcher(resourceLine);
					if (matcher.find())
					{
						String color = matcher.group(1);
						
						try
						{
							customTextColor = Color.parseColor("#" + color);
						}
						catch (Exception e)
						{
							//Keep default
						}
					}
					
					pattern = Pattern.compile("FORMBRANDING_INFOBARCOLOR=#?([A-F0-9]{6})");
					matcher = pattern.matcher(resourceLine);
					if (matcher.find())
					{
						String color = matcher.group(1);
						
						try
						{
							customInfoColor = Color.parseColor("#" + color);
						}
						catch (Exception e)
						{
							//Keep default
						}
					}
					
					pattern = Pattern.compile("FORMBRANDING_INFOTEXTCOLOR=#?([A-F0-9]{6})");
					matcher = pattern.matcher(resourceLine);
					if (matcher.find())
					{
						String color = matcher.group(1);
						
						try
						{
							customInfoTextColor = Color.parseColor("#" + color);
						}
						catch (Exception e)
						{
							//Keep default
						}
					}
					
					pattern = Pattern.compile("FORMBRANDING_RECORDSTATUSCOLOR=#?([A-F0-9]{6})");
					matcher = pattern.matcher(resourceLine);
					if (matcher.find())
					{
						String color = matcher.group(1);
						
						try
						{
							recordIndicatorColor = Color.parseColor("#" + color);
						}
						catch (Exception e)
						{
							//Keep default
						}
					}
				}
			}
			
			// Stored even when nothing matched, so an unbranded page is also parsed once per
			// cursor. The flag is kept as 1 or 0 to fit the Integer-only list.
			List customs = Arrays.asList(customBorder ? 1 : 0, customBorderColor, customTextColor, customInfoColor, customInfoTextColor, recordIndicatorColor);
			ArrayList array = new ArrayList(customs);
			
			mFormCustomization.put(pageId, array);
		}
		
		//Text
		holder.labelText.setText(cursor.getString(1));
		holder.labelText.setTextColor(customTextColor);
		holder.bottomBarView.setBackgroundColor(customInfoColor);
		
		if (customBorder)
		{
			holder.borderView.setVisibility(View.VISIBLE);
			
			// mutate() gives this row its own drawable state, so the filter does not tint other
			// uses of the resource. MULTIPLY tints the border image with the branding color.
			Drawable formInfoBorderDrawable = mContext.getResources().getDrawable(R.drawable.form_info_border).mutate();
			formInfoBorderDrawable.setColorFilter(customBorderColor, PorterDuff.Mode.MULTIPLY);
			holder.borderView.setImageDrawable(formInfoBorderDrawable);
		}
		else
		{
			// INVISIBLE rather than GONE keeps the border's space in the layout.
			holder.borderView.setVisibility(View.INVISIBLE);
		}
		
		// logic for info view 
		Drawable formInfoTriangleDrawable = mContext.getResources().getDrawable(R.drawable.form_info_triangle).mutate();
		formInfoTriangleDrawable.setColorFilter(customInfoColor, PorterDuff.Mode.MULTIPLY);
		holder.infoView.setImageDrawable(formInfoTriangleDrawable);
		Drawable formInfoDrawable = mContext.getResources().getDrawable(R.drawable.form_info).mutate();
		// SRC_ATOP paints the icon's visible pixels with the info text color and keeps its shape.
		formInfoDrawable.setColorFilter(customInfoTextColor, PorterDuff.Mode.SRC_ATOP);
		holder.infoImageView.setImageDrawable(formInfoDrawable);
			
		// logic to set text value and images for the information in the dataRecords
		long pageIdForInfo = cursor.getLong(0);
		
		// Each entry is a four-item list: this page's record count in one upload state, its
		// TextView, its ImageView and the drawable to tint. The counts are queried again on every
		// bind.
		ArrayList iterateArray = new ArrayList();
		// downloaded records
		iterateArray.add(new ArrayList(Arrays.asList(ZCDataRecord.getDownloadedDataRecordCountForPage(pageIdForInfo),
				holder.recordDownloadTextView, holder.recordDownloadImageView, R.drawable.record_download)));
		
		// record partial record info
		iterateArray.add(new ArrayList(Arrays.asList(ZCDataRecord.getPartiallyUploadedDataRecordCountForPage(pageIdForInfo),
				holder.recordPartialTextView, holder.recordPartialImageView, R.drawable.record_partial)));
		
		// ready to upload records
		iterateArray.add(new ArrayList(Arrays.asList(ZCDataRecord.getReadyDataRecordCountForPage(pageIdForInfo),
				holder.recordWaitTextView, holder.recordWaitImageView, R.drawable.record_wait)));
		
		//to show the draft record info
		iterateArray.add(new ArrayList(Arrays.asList(ZCDataRecord.getDraftDataRecordCountForPage(pageIdForInfo),
				holder.recordDraftTextView, holder.recordDraftImageView, R.drawable.record_draft)));
		
		// uploaded records
		iterateArray.add(new ArrayList(Arrays.asList(ZCDataRecord.getUploadedDataRecordCountForPage(pageIdForInfo),
				holder.recordDoneTextView, holder.recordDoneImageView, R.drawable.record_done)));
		
		Iterator iterator = iterateArray.iterator();
		while (iterator.hasNext()) {
			ArrayList infoArray = (ArrayList) iterator.next();
			
			int recordCount = (Integer) infoArray.get(0);
			TextView textView = (TextView) infoArray.get(1);
			ImageView imageView = (ImageView) infoArray.get(2);
			int imageId = (Integer) infoArray.get(3);
			
			// A zero count hides both views, so only states that have records show. Any nonzero
			// count is written as text, and its icon is tinted with SRC_IN in the record status
			// color.
			if (recordCount == 0) {
				textView.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);			
			} else {
				textView.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.VISIBLE);
				textView.setText(Integer.toString(recordCount));
				Drawable imageDrawable = mContext.getResources().getDrawable(imageId).mutate();
				imageDrawable.setColorFilter(recordIndicatorColor, PorterDuff.Mode.SRC_IN);
				imageView.setImageDrawable(imageDrawable);
				textView.setTextColor(recordIndicatorColor);
			}
		}
		
		int isDisabled = cursor.getInt(5);
		// Any nonzero IS_DISABLED shows the cover over the row.
		holder.disableCoverView.setVisibility(isDisabled != 0 ? View.VISIBLE : View.GONE);
		
		
		// on click of showMoreInfo button define its behaviour
		holder.infoButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {				
				Intent formInfo = new Intent(mContext, FormInfoActivity.class);
				formInfo.putExtra("PageId", pageId);
				mContext.startActivity(formInfo);
			}			
		});		
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row reports enabled, including one covered as disabled.
		return true;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with the parent for layout params but not attached, because the list adds the
		// row itself.
		View v = mInflater.inflate(R.layout.list_item_form, parent, false);

		//Setup ViewHolder
		ViewHolder holder = new ViewHolder();
		holder.iconImage = (ImageView)v.findViewById(R.id.form_icon);
		holder.labelText = (TextView)v.findViewById(R.id.form_name);
		holder.borderView = (ImageView)v.findViewById(R.id.form_border_view);
		holder.disableCoverView = v.findViewById(R.id.form_disable_cover);
		holder.bottomBarView = v.findViewById(R.id.form_bottom_bar);
		
		//info related
		holder.infoView = (ImageView)v.findViewById(R.id.form_info_view);
		holder.infoImageView = (ImageView)v.findViewById(R.id.form_info_image_view);
		
		//record info
		holder.recordDoneTextView = (TextView)v.findViewById(R.id.form_info_record_done_text_view);
		holder.recordDoneImageView = (ImageView)v.findViewById(R.id.form_info_record_done_image_view);
		holder.recordDraftTextView = (TextView)v.findViewById(R.id.form_info_record_draft_text_view);
		holder.recordDraftImageView = (ImageView)v.findViewById(R.id.form_info_record_draft_image_view);
		holder.recordWaitTextView = (TextView)v.findViewById(R.id.form_info_record_wait_text_view);
		holder.recordWaitImageView = (ImageView)v.findViewById(R.id.form_info_record_wait_image_view);
		holder.recordPartialTextView = (TextView)v.findViewById(R.id.form_info_record_partial_text_view);
		holder.recordPartialImageView = (ImageView)v.findViewById(R.id.form_info_record_partial_image_view);
		holder.recordDownloadTextView = (TextView)v.findViewById(R.id.form_info_record_download_text_view);
		holder.recordDownloadImageView = (ImageView)v.findViewById(R.id.form_info_record_download_image_view);
		
		
		// info button
		holder.infoButton = (Button)v.findViewById(R.id.form_info_info_button);
		
		// bindView finds the children again through this tag, without repeating findViewById.
		v.setTag(holder);
		return v;
	}
	
	/**
	 * Child views of one row, found once in newView. The five record TextView/ImageView pairs
	 * match the five upload states bound in bindView.
	 */
	class ViewHolder {
		//Header
		ImageView iconImage;
		TextView labelText;
		
		ImageView infoView;
		ImageView infoImageView;
		
		
		ImageView borderView;
		View disableCoverView;
		
		//Bottom Bar
		View bottomBarView;
		// information for records
		TextView recordDoneTextView;
		ImageView recordDoneImageView;
		TextView recordDraftTextView;
		ImageView recordDraftImageView;
		TextView recordWaitTextView;
		ImageView recordWaitImageView;
		TextView recordPartialTextView;
		ImageView recordPartialImageView;
		TextView recordDownloadTextView;
		ImageView recordDownloadImageView;
		
		// show more information
		Button infoButton;
	}
}
