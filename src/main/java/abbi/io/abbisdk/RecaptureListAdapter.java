/*
 * Binds PowerModeItem rows built by the base adapter, showing each item's title and selection
 * icon, plus a button that reads "recapture" in recapture mode and is hidden otherwise.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RecaptureListAdapter extends BaseItemAdapter {
	/**
	 * Fixed for the adapter's lifetime, so every row gets the same button treatment.
	 */
	private boolean recaptureMode;


	public RecaptureListAdapter(Context context, List<PowerModeItem> items,boolean recaptureMode) {
		super(context,items);
		this.recaptureMode=recaptureMode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {

			if (convertView == null) {
				convertView = createElementRow();
			}else{
				// Recycled rows re-find their views into the inherited fields before binding.
				titleView = (TextView) convertView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
				imageView=(ImageView) convertView.findViewById(R.id.abbi_walk_power_mode_image_view);
				showButton=(Button) convertView.findViewById(R.id.abbi_walk_power_mode_show_button_view);
			}
			final PowerModeItem item = sourceItems.get(position);

			loadStateIcon(imageView,item.isSelected());

			if(titleView!=null){
				titleView.setText(item.getTitle());
			}
			if (showButton != null) {
				if (recaptureMode) {
					showButton.setText("recapture");
				}else{
					// INVISIBLE keeps the button's space in the row.
					showButton.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {
			Logger.logError(e.getMessage());
		}

		return convertView;
	}

}
