/*
 * Links a PhotosView to PhotoListsModel. loadPhotos uses the view's content resolver to ask the
 * model for album lists and for the photos in folder "", and passes each success to showAlbums or
 * showPhotos. Warnings and errors are ignored. After detachView, results that arrive later are
 * dropped because every callback reads the view only when it runs.
 */
package com.talnetor.examinationtreasure.view.presenter

import com.talnetor.examinationtreasure.base.Model
import com.talnetor.examinationtreasure.view.model.ModelCallback
import com.talnetor.examinationtreasure.view.model.PhotoListsModel
import com.talnetor.examinationtreasure.view.photos.PhotosView

class PhotoListPresenter(view: PhotosView?)
{
    private val model = PhotoListsModel()
    private var view: PhotosView? = view

    fun loadPhotos() {
        // With no view attached, nothing is loaded.
        val photosView = view ?: return
        model.loadPhotoLists(
            photosView.contentResolver,
            object : ModelCallback<MutableList<Model.PhotoList>> {
                override fun onSuccess(t: MutableList<Model.PhotoList>) {
                    view?.showAlbums(t)
                }

                override fun onWarning(s: String?) {}

                override fun onError(s: String?) {}
            }
        )
        model.loadPhotosInFolder(view!!.contentResolver, "", callback)
    }

    fun detachView() {
        view = null
    }

    fun getView(): PhotosView? = view

    /**
     * The photo grid callback is kept in one field and reused on every loadPhotos call.
     */
    private val callback = object : ModelCallback<MutableList<PhotoListsModel.GridItemData>> {
        override fun onSuccess(t: MutableList<PhotoListsModel.GridItemData>) {
            view?.showPhotos(t)
        }

        override fun onWarning(s: String?) {}

        override fun onError(s: String?) {}
    }

}
