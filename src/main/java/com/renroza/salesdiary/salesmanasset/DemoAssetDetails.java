/*
 * Shows one demo asset record, found by the demo_asset_mid fragment argument, with its master
 * name, outcome, comments, start and end times, time spent and a grid of gallery images.
 * onCreateView fills the text views and loads gallery rows into the shared rows field, which
 * ImageAdapter reads for its count and its views. When no images are stored locally, a background
 * task downloads them and then calls RefreshPage. RefreshPage reloads the record and the gallery
 * rows through the adapter. demoAssetRow, demoAssetMid and rows are shared by the fragment and its
 * inner adapter.
 */
package com.renroza.salesdiary.salesmanasset;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.asset.AssetGalleryDB;
import com.renroza.salesdiary.asset.AssetService;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DemoAssetDetails extends BaseFragment {
	OEDataRow demoAssetRow;
	/**
	 * Stays empty when the argument is missing or blank; RefreshPage and the adapter reselect the
	 * record by this id.
	 */
	String demoAssetMid ="";
	Bundle bundle;
	private GridView gallery;
	private ImageAdapter galleryadapter;
	/**
	 * Gallery rows from AssetGalleryDB; each reload replaces the list rather than appending to it.
	 */
	List<OEDataRow> rows;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View master_view = inflater.inflate(R.layout.demo_asset_details,
				container, false);
		TextView txtAssetMasterName = (TextView) master_view.findViewById(R.id.assetMasterName);
		TextView txtstartTime = (TextView) master_view.findViewById(R.id.startTime);
		TextView txtComments = (TextView) master_view.findViewById(R.id.comments);
		TextView txtendTime= (TextView) master_view.findViewById(R.id.endTime);
		TextView txtTimeSpent= (TextView) master_view.findViewById(R.id.timeSpent);
		TextView txtOutcome = (TextView) master_view.findViewById(R.id.outcome);
		gallery = (GridView) master_view.findViewById(R.id.btlgallery);
		LinearLayout btnCancel = (LinearLayout) master_view.findViewById(R.id.cancel);
		rows = new ArrayList<OEDataRow>();	
		bundle = getArguments();
		
		// A null argument bundle throws inside the try and ends in the error toast. A missing or
		// blank id leaves the views as inflated and sets no adapter.
		try {
			if (bundle.containsKey("demo_asset_mid")
					&& !bundle.getString("demo_asset_mid").equalsIgnoreCase("")) {
				
				demoAssetMid = bundle.getString("demo_asset_mid");
				demoAssetRow = new DemoAssetDB(mContext).select(demoAssetMid);
				
				// Many-to-one names are resolved only when the field is present; otherwise the
				// label is cleared.
				if(demoAssetRow.hasField("asset_master_id")){
					txtAssetMasterName.setText(demoAssetRow.getM2ORecord("asset_master_id").browse().getString("name"));	
				}else{
					txtAssetMasterName.setText("");
				}
				if(demoAssetRow.hasField("outcome")){
					txtOutcome.setText(demoAssetRow.getM2ORecord("outcome").browse().getString("name"));	
				}else{
					txtOutcome.setText("");
				}				
				txtComments.setText(demoAssetRow.getString("comments"));
				txtstartTime.setText(OEDate.convertToLocalDateTime(demoAssetRow.getString("start_time")));
				txtendTime.setText(OEDate.convertToLocalDateTime(demoAssetRow.getString("end_time")));				
				// Time spent is the interval between the stored start and end times.
				txtTimeSpent.setText(OEDate.getInterval(demoAssetRow.getString("start_time"), demoAssetRow.getString("end_time"),OEDate.androidFormat));
				rows = LoadGalleryData(demoAssetRow.getInt("id"));
				// No local images yet: fetch them, then reload the gallery
				if (rows.size() == 0) {
					// Passes a label, the download step for this record's local id, and a
					// follow-up step that refreshes the page.
					PerformBackGroundTask(mContext, "Downloading Images",
							new Callable<String>() {
								@Override
								public String call() throws Exception {
									AssetService.downloadAssetDemoGallery(
											mContext, demoAssetRow.getInt("id"));
									return null;
								}
							}, new Callable<String>() {
								@Override
								public String call() throws Exception {
									RefreshPage();
									return null;
								}
							});
				}
				// The adapter reads the rows field directly, so it shows whatever the latest load
				// assigned.
				galleryadapter = new ImageAdapter(getActivity());
				gallery.setAdapter(galleryadapter);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Unable to load demo asset details",
					Toast.LENGTH_LONG).show();
		}

		// Cancel returns to the previous screen through the main activity's back handling.
		btnCancel.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View view) throws Exception {
				scope.main().onBackPressed();
			}
		});
		
		
		return master_view;
	}

	  /**
	   * Assigns the result to the rows field as well as returning it, so callers that ignore the
	   * return value still change what the adapter shows.
	   */
	  private List<OEDataRow> LoadGalleryData(int demoAssetId) throws Exception {
           return rows = new AssetGalleryDB(mContext).select(
                           "demo_asset_id = ?", new String[] { demoAssetId+"" });
   }
	  
	  /**
	   * The adapter's notifyDataSetChanged selects the record and gallery rows again, so each
	   * refresh reads the data twice.
	   */
	  private void RefreshPage() throws Exception {
		demoAssetRow = new DemoAssetDB(mContext).select(demoAssetMid);
		LoadGalleryData(demoAssetRow.getInt("id"));
		galleryadapter.notifyDataSetChanged();
	}
	  
	@Override
	public List<DrawerItem> drawerMenus(Context context) {
		return null;
	}

	@Override
	public Object databaseHelper(Context context) throws Exception {
		return new DemoAssetDB(context);
	}

	@Override
	protected String setFragmentTitle() {
		return "Demo Asset Details";
	}
	
	public class ImageAdapter extends BaseAdapter {
		private Context context;

		 public ImageAdapter(Context c) {
			context = c;
			TypedArray a = c.obtainStyledAttributes(R.styleable.MyGallery);
			a.recycle();
		}

		/**
		 * Reloads the gallery rows before notifying the grid. If the load fails, the error is
		 * printed and the grid is refreshed with the previous rows.
		 */
		public void notifyDataSetChanged() {
			try {
				demoAssetRow = new DemoAssetDB(mContext).select(demoAssetMid);
				rows = LoadGalleryData(demoAssetRow.getInt("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.notifyDataSetChanged();
			// Moves the selection to the index equal to the number of child views currently laid
			// out.
			gallery.setSelection(gallery.getChildCount());
		}

		/**
		 * A null rows list counts as empty.
		 */
		public int getCount() {
			if (rows == null) {
				return 0;
			} else {
				return rows.size();
			}
		}

		public Object getItem(int position) {
			return rows.get(position);
		}

		/**
		 * The position doubles as the item id.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new 200 by 200 view for every position. A row with id 0 shows the upload
		 * placeholder; other rows load their stored image.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(context);
			imageView.setLayoutParams(new Gallery.LayoutParams(200, 200));
			if(rows.get(position).getInt("id") == 0) {
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_upload_photo));
			}else {
				AssetGalleryDB.DisplayImage(context, imageView, rows.get(position));
			}
			return imageView;
		}
	}

}
