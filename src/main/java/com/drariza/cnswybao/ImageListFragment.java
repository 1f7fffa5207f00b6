/*
 * Shows one page of food items as a list, reading the rows for this page from the shared
 * GlobalVar.orderFoodItems by the page index passed to newInstance. The adapter builds each row
 * from the FoodItem at that index and position and tags the row view with the item's id. A long
 * press uses that id to add the item to the host FanShuActivity's choose list or remove it, then
 * refreshes the subtitle. The host activity must be a FanShuActivity, because onStart and the
 * listener cast to it.
 */
package com.drariza.cnswybao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drariza.function.ExImageView;
import com.drariza.structs.FoodItem;

import java.text.DecimalFormat;

@SuppressLint({ "InflateParams", "ValidFragment" })
public class ImageListFragment extends Fragment {
	// Argument key under which newInstance stores the page index and onCreate reads it back.
	private static final String PAGER_INDEX_EXTRA = "pager_index_data";

	private ImageListAdapter mAdapter;
	// Page index that selects this fragment's list in GlobalVar.orderFoodItems; stays -1 when the
	// fragment was created without arguments.
	private int pagerid = -1;

	// Passes the index through the arguments Bundle rather than a constructor, so onCreate can
	// read it from getArguments().
	public static ImageListFragment newInstance(int index) {
		ImageListFragment f = new ImageListFragment();

		Bundle args = new Bundle();
		args.putInt(PAGER_INDEX_EXTRA, index);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is created before pagerid is read, but it only reads pagerid later, when the
		// list asks it for rows.
		mAdapter = new ImageListAdapter(getActivity());
		pagerid = getArguments() != null ? getArguments().getInt(PAGER_INDEX_EXTRA) : -1;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.food_details_list, container, false);
		ListView mListView = (ListView) v.findViewById(R.id.lv_listsheet);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemLongClickListener(new onListViewItemLongClickListener());
		// Padding comes from shared GlobalVar values, so every list page gets the same insets.
		mListView.setPadding(GlobalVar.listview_realpaddingleftright, GlobalVar.listview_realpaddingtopbottom,
				GlobalVar.listview_realpaddingleftright, GlobalVar.listview_realpaddingtopbottom);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		((FanShuActivity) getActivity()).updateSubTitle();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the rows on every resume, so chosen marks and items follow any change made to
		// the shared lists while this page was hidden.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class ImageListAdapter extends BaseAdapter {
		private LayoutInflater factory = null;

		private final Context mContext;

		public ImageListAdapter(Context context) {
			mContext = context;
			factory = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// Row count is the size of this page's list in the shared data, read on every call.
			return GlobalVar.orderFoodItems.get(pagerid).size();
		}

		@Override
		public Object getItem(int position) {
			return GlobalVar.orderFoodItems.get(pagerid).get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Decodes a drawable resource into a new Bitmap; getView calls it twice for every row it
		 * builds.
		 */
		public Bitmap createBitamp(int id) {
			return BitmapFactory.decodeResource(getResources(), id);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			final FoodItem foodItem = GlobalVar.orderFoodItems.get(pagerid).get(position);
			// A new row view is inflated on each call and convertView is not reused.
			View tableOneView = factory.inflate(R.layout.listsheet_item, null);
			// The view id carries the food item's id, which the long-click listener reads back to
			// look up and toggle the item's chosen state.
			tableOneView.setId(foodItem.getId());

			ExImageView markImageView = (ExImageView) tableOneView.findViewById(R.id.iv_markpicture);
			// One-based running number across pages, for example page 2 with 10 items per page and
			// position 3 gives 2 * 10 + 3 + 1 = 24.
			int xuhao = pagerid * GlobalVar.listview_pagecounts + position + 1;
			markImageView.setMarkBitmap(xuhao, createBitamp(R.drawable.a_navigation_accept));
			markImageView.setRecommand(createBitamp(R.drawable.jian48), foodItem.getRecommend());

			// Shows the chosen mark only when GlobalVar already lists this item's id as chosen; it
			// is redrawn on the next notifyDataSetChanged.
			markImageView.setShowChild(GlobalVar.isChoosed(foodItem.getId()));
			markImageView.setShowFull(false);

			TextView textnameView = (TextView) tableOneView.findViewById(R.id.tv_foodname);
			textnameView.setText(foodItem.getName());
			TextView textpriceView = (TextView) tableOneView.findViewById(R.id.tv_foodprice);
			// Price with exactly one decimal, then the unit, so a price of 8 with unit "份" shows
			// as "￥8.0/份".
			textpriceView
					.setText("￥" + new DecimalFormat("0.0").format(foodItem.getPrice()) + "/" + foodItem.getUnit());
			return tableOneView;
		}

	}

	public class onListViewItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			View currView = arg1;
			// Toggles by the id that getView stored on the row: a chosen item is removed, any
			// other item is added.
			if (GlobalVar.isChoosed(currView.getId())) {
				((FanShuActivity) getActivity()).LoseFromChooseList(currView);;
			} else {
				((FanShuActivity) getActivity()).ChooseCurrentFood(currView);;
			}
			((FanShuActivity) getActivity()).updateSubTitle();
			// Returning false leaves the long press unconsumed by this listener.
			return false;
		}
	}
}
