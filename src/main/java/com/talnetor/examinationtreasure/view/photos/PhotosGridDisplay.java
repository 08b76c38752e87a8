/*
 * Four-column grid of device photos. PhotoListPresenter loads them and delivers them through
 * showPhotos. Tapping a cell's check area adds its path to a fixed-size array of selected paths
 * from the arguments or removes it, and posts the new count. Tapping the image posts the list and
 * position so a pager can open. It listens for the grid notify level to redraw, and unregisters
 * and detaches the presenter in onDestroy.
 */
package com.talnetor.examinationtreasure.view.photos;

import android.content.ContentResolver;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.talnetor.examinationtreasure.base.Fragment;
import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.common.Adapter;
import com.talnetor.examinationtreasure.common.AdapterJ;
import com.talnetor.examinationtreasure.common.SpaceItemDecoration;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.EventBus;
import com.talnetor.examinationtreasure.tools.KtToJavaExt;
import com.talnetor.examinationtreasure.view.presenter.PhotoListPresenter;
import com.talnetor.examinationtreasure.view.model.PhotoListsModel;
import com.talnetor.examinationtreasure.wangluo.R;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhotosGridDisplay extends Fragment implements PhotosView {
	private String[] selectedPaths;
	/**
	 * Number of filled slots at the front of selectedPaths.
	 */
	private int selectedCount;
	private int maxSelectable;

	private AdapterJ<PhotoListsModel.GridItemData> adapter;
	private PhotoListPresenter presenter;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_photos_grid;
	}

	@Override
	protected void initArgs(@Nullable Bundle args) {
		super.initArgs(args);
		EventBus eventBus = EventBus.getInstance();
		// Registered under the same key that onDestroy unregisters.
		eventBus.register("PhotosGridDisplay", eventBus.obtain(Constants.LEVEL_NOTIFY_GRID, this::refreshAdapter));
		if (args != null) {
			selectedPaths = args.getStringArray("array");
			selectedCount = args.getInt("currentSize");
			// If args are present, "array" must be present too, or this line throws.
			maxSelectable = selectedPaths.length;
		}
	}

	@Override
	protected void initData() {
		presenter = new PhotoListPresenter(this);
		presenter.loadPhotos();
	}

	@Override
	protected void initWidget(@NotNull View root) {
		float dp2 = getResources().getDimension(R.dimen.dp2);
		RecyclerView recycler = root.findViewById(R.id._recycler);
		recycler.setLayoutManager(new GridLayoutManager(mContext, 4));
		// Starts empty; showPhotos fills it once the presenter has loaded the photos.
		recycler.setAdapter(adapter = new AdapterJ<>(new ArrayList<>(), bindListener, new Integer[]{R.layout.item_photo_list}));
		recycler.addItemDecoration(new SpaceItemDecoration(4, dp2, false));
	}
	

	private AdapterJ.OnBindListener<PhotoListsModel.GridItemData> bindListener = new AdapterJ.OnBindListener<PhotoListsModel.GridItemData>() {
		@Override
		public void onBind(@NotNull Adapter.Holder holder, @NotNull List<PhotoListsModel.GridItemData> list, int position) {
			PhotoListsModel.GridItemData itemData = list.get(position);
			CheckBox itemCheck = holder.find(R.id.item_check);
			final View btnParent = holder.find(R.id.item_check_btn_parent);
			final ImageView itemImg = holder.find(R.id.item_img);
			String path = itemData.getPath();
			Glide.with(itemImg).load(path).into(itemImg);
			// Only the check area toggles selection; a tap anywhere else on the cell opens the
			// preview.
			btnParent.setOnClickListener(v -> toggleSelection(itemData, itemCheck, v));
			itemCheck.setChecked(itemData.getChecked());
			holder.itemView.setOnClickListener(v -> openPreview(position, v));
		}

		private void openPreview(int position, View v) {
			// The new ArrayList copies only references, so the pager and the grid share the same
			// item objects and their checked flags.
			EventBus.getInstance().postEvent(Constants.LEVEL_PAGER_PHOTO, new PhotoListsModel.PhotoItemData(new ArrayList<PhotoListsModel.GridItemData>(adapter.getBean()), position), null);
		}

		private void toggleSelection(PhotoListsModel.GridItemData itemData, CheckBox itemCheck, View view) {
			boolean checked = !itemData.getChecked();
			// The selection is full and the user is trying to add, so the tap is ignored and the
			// box keeps its state.
			if (selectedCount == maxSelectable && checked) {
				return;
			}
			if (checked){
				selectedPaths[selectedCount++] = itemData.getPath();

				KtToJavaExt.getInstance().logE("current size = " + selectedCount);
			} else {
				// Unchecking removes this item's path; the later paths move down one slot.
				int slot = java.util.Arrays.asList(selectedPaths).indexOf(itemData.getPath());
				// Same compaction as the pager: removing a path moves later paths down one slot
				// and clears the old last slot.
				System.arraycopy(selectedPaths, slot + 1, selectedPaths, slot, --selectedCount - slot);
				selectedPaths[selectedCount] = null;
			}
			itemData.setChecked(checked);
			itemCheck.setChecked(checked);
			EventBus.getInstance().postEvent(Constants.LEVEL_PHOTO_ARRAY_CHANGED, selectedCount, null);
		}
	};

	/**
	 * Returns Void to match the callback type that eventBus.obtain takes.
	 */
	private Void refreshAdapter(Void aVoid) {
		adapter.notifyDataSetChanged();
		return null;
	}

	@Override
	public void onDestroy() {
		presenter.detachView();
		EventBus.getInstance().unregister("PhotosGridDisplay");
		super.onDestroy();
	}

	@Override
	public ContentResolver getContentResolver() {
		// Needs an attached activity; getActivity() is null before attach or after detach.
		return getActivity().getContentResolver();
	}

	@Override
	public void showAlbums(List<Model.PhotoList> albums) {

	}

	@Override
	public void showPhotos(List<PhotoListsModel.GridItemData> photos) {
		adapter.clearAndFill(photos);
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// When shown again, the count is reloaded from the arguments in case the pager changed
		// them.
		if (!hidden) {
			Bundle arguments = getArguments();
			if (arguments != null) {
				selectedCount = arguments.getInt("currentSize");
			}
		}
	}
}
