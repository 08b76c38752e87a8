/*
 * Full-screen pager for a list of photos, with a checkbox that adds the current photo to a
 * fixed-size array of selected paths or removes it. The list, start index, array and current count
 * come from the arguments. initWidget builds the pager and keeps the checkbox in sync with each
 * page. Every change posts the new count, and hiding the fragment after a change posts a notify
 * event for the grid.
 */
package com.talnetor.examinationtreasure.view.photos;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.bumptech.glide.Glide;
import com.talnetor.examinationtreasure.base.Fragment;
import com.talnetor.examinationtreasure.common.ZoomableImageView;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.view.model.PhotoListsModel;
import com.talnetor.examinationtreasure.wangluo.R;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhotoPagesDisplay extends Fragment {
	private List<PhotoListsModel.GridItemData> photoItems;
	/**
	 * Page to show first; refreshPage reloads it from the arguments.
	 */
	private int currentIndex;
	/**
	 * Selected paths are packed from slot 0, so slots at selectedCount and beyond are free.
	 */
	private String[] selectedPaths;

	private int selectedCount;
	/**
	 * Capacity of the selection, equal to the array's length.
	 */
	private int maxSelectable;

	/**
	 * Set by any toggle and never cleared in this class, so every later hide posts the grid
	 * notify.
	 */
	private boolean selectionChanged;
	private CheckBox selectBox;
	private ViewPager pager;
	private PhotoPagerAdapter pagerAdapter;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_photos_page;
	}

	@Override
	protected void initArgs(@Nullable Bundle args) {
		if (args == null) {
			return;
		}
		photoItems = args.getParcelableArrayList("paths");
		currentIndex = args.getInt("pager_current_index");
		selectedPaths = args.getStringArray("array");
		selectedCount = args.getInt("currentSize");
		// If args are present, "array" must be present too, or this line throws.
		maxSelectable = selectedPaths.length;
	}

	@Override
	protected void initWidget(@NotNull View root) {
		selectBox = root.findViewById(R.id._check);
		pager = root.findViewById(R.id._pager);

		pagerAdapter = new PhotoPagerAdapter(photoItems, mContext);
		pager.setAdapter(pagerAdapter);
		// false jumps to the page without a scroll animation.
		pager.setCurrentItem(currentIndex,false);
		pagerAdapter.notifyDataSetChanged();

		// The CheckBox flips its own state before this runs, so onSelectClicked decides from the
		// item's stored state, not the box's.
		selectBox.setOnClickListener(v -> onSelectClicked(v));

		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				PhotoListsModel.GridItemData itemData = photoItems.get(position);
				selectBox.setChecked(itemData.getChecked());
			}
		});

		PhotoListsModel.GridItemData itemData = photoItems.get(currentIndex);
		selectBox.setChecked(itemData.getChecked());
	}

	private void onSelectClicked(View v) {
		int currentItem = pager.getCurrentItem();
		PhotoListsModel.GridItemData itemData = photoItems.get(currentItem);
		boolean checked = !itemData.getChecked();
		// The selection is full and the user is trying to add: the box already shows checked, so
		// it is set back to unchecked and nothing else changes.
		if (selectedCount == maxSelectable && checked){
			selectBox.setChecked(false);
			return;
		}

		if (checked){
			// Checking writes at selectedCount. Unchecking removes this item's path; the later
			// paths move down one slot.
			selectedPaths[selectedCount++] = itemData.getPath();
		} else {
			// Example: array [a,b,c,null] with count 3, removing b: slot 1, count becomes 2, one
			// element is copied, giving [a,c,c,null], and slot 2 is then cleared to get
			// [a,c,null,null].
			int slot = java.util.Arrays.asList(selectedPaths).indexOf(itemData.getPath());
			System.arraycopy(selectedPaths, slot + 1, selectedPaths, slot, --selectedCount - slot);
			selectedPaths[selectedCount] = null;
		}

		itemData.setChecked(checked);
		// Sends the new count to listeners of this level; the array itself is not sent.
		EventBus.getInstance().postEvent(Constants.LEVEL_PHOTO_ARRAY_CHANGED, selectedCount, null);
		selectionChanged = true;
	}


	@Override
	public void onHiddenChanged(boolean hidden) {
		if (hidden && selectionChanged){
			// PhotosGridDisplay registers refreshAdapter for this level, so the grid redraws its
			// checkboxes.
			EventBus.getInstance().postEvent(Constants.LEVEL_NOTIFY_GRID, null, null);
		} else if (!hidden){
			if (getArguments() != null){
				// When shown again, the count is read from the arguments again, because the host
				// may have updated them.
				selectedCount = getArguments().getInt("currentSize");
			}
		}
	}

	public void refreshPage() {
		// pager is null until initWidget has run, so a call before that does nothing.
		if (pager != null) {
			Bundle arguments = getArguments();
			if (arguments != null) {
				currentIndex = arguments.getInt("pager_current_index");
			}

			pager.setCurrentItem(currentIndex, false);
			// getItemPosition returns POSITION_NONE, so this rebinds every live page.
			pagerAdapter.notifyDataSetChanged();

			PhotoListsModel.GridItemData gridItemData = photoItems.get(currentIndex);
			selectBox.setChecked(gridItemData.getChecked());
		}
	}


	// Pages reuse a pool of five image views.
	private static class PhotoPagerAdapter extends PagerAdapter {
		private List<PhotoListsModel.GridItemData> photoItems;
		private ZoomableImageView[] imageViews;

		PhotoPagerAdapter(List<PhotoListsModel.GridItemData> photoItems, Context context) {
			this.photoItems = photoItems;
			imageViews = new ZoomableImageView[5];
			for (int i = 0; i < imageViews.length; i++) {
				ZoomableImageView imageView = new ZoomableImageView(context);
				// The first five views load their photos at once; with fewer than five photos the
				// extra views stay empty.
				if (i < photoItems.size()) {
					PhotoListsModel.GridItemData itemData = photoItems.get(i);
					String path = itemData.getPath();
					Glide.with(context).load(path).into(imageView);
				}
				imageViews[i] = imageView;
			}
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return photoItems.size();
		}

		@Override
		public int getItemPosition(@NonNull Object object) {
			// Every page counts as changed, so notifyDataSetChanged destroys and re-creates the
			// live pages.
			return POSITION_NONE;
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			// Positions 2 and 7 share the same view, so a view can only serve one live page at a
			// time.
			int index = position % 5;
			ZoomableImageView imageView = imageViews[index];
			PhotoListsModel.GridItemData itemData = photoItems.get(position);
			String path = itemData.getPath();
			Glide.with(imageView).load(path).into(imageView);
			// Removing before adding takes the view off the container if another position was
			// using it, because addView refuses a view that already has a parent.
			container.removeView(imageView);
			container.addView(imageView);
			return imageView;
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			return view == object;
		}
	}
}
