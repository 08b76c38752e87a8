/*
 * View side of the photo listing: implementers supply a ContentResolver and receive photo grid
 * items and album lists to display.
 */
package com.talnetor.examinationtreasure.view.photos;

import android.content.ContentResolver;

import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.view.model.PhotoListsModel;

import java.util.List;

public interface PhotosView {

    ContentResolver getContentResolver();

    void showPhotos(List<PhotoListsModel.GridItemData> gridItemData);

    void showAlbums(List<Model.PhotoList> photoLists);
}
