/*
 * Queries MediaStore for external images on a background thread and hands results to the UI thread
 * through ModelCallback. loadPhotoLists returns one Model.PhotoList per album bucket with its
 * image count, and loadPhotosInFolder returns the image paths matching a caller-supplied filter.
 * Both queries skip paths containing "newWorldExam" and sort by most recent modification.
 * GridItemData carries one path and its checked flag, and PhotoItemData carries a list of them
 * plus a position, each written to and read from a Parcel in the same field order.
 */
package com.talnetor.examinationtreasure.view.model

import android.content.ContentResolver
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import com.talnetor.examinationtreasure.base.Model
import com.talnetor.examinationtreasure.tools.CursorUtil
import com.talnetor.examinationtreasure.tools.uiThread
import org.jetbrains.anko.doAsync

class PhotoListsModel {

    /**
     *  加载相册图片列表
     */
    fun loadPhotoLists(crs: ContentResolver, callback: ModelCallback<MutableList<Model.PhotoList>>) {
        doAsync {
            val photoLists = mutableListOf<Model.PhotoList>()
            // The COUNT(1) column, combined with the GROUP BY in the selection, gives each
            // bucket's image count, while _ID and DATA come from a single image in that group.
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                "COUNT(1) AS count"
            )
            // The unbalanced parentheses close the provider's WHERE clause so a GROUP BY per bucket can be appended
            val selection =
                "0 == 0) AND ${MediaStore.Images.Media.DATA} NOT LIKE '%newWorldExam%' GROUP BY (${MediaStore.Images.Media.BUCKET_ID}"
            val sortOrder =
                MediaStore.Images.Media.DATE_MODIFIED + " DESC"
            val cursor = crs.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder
            )
            // When the query returns null, nothing is delivered and the callback is never invoked.
            cursor?.let {
                val cu = CursorUtil.build(cursor)
                // On an empty cursor moveToFirst is false, so an empty list is still delivered.
                if (cursor.moveToFirst())
                    do {
                        val id = cu.getInt(MediaStore.Images.Media._ID)
                        val data = cu.getString(MediaStore.Images.Media.DATA)
                        val bucketId = cu.getString(MediaStore.Images.Media.BUCKET_ID)
                        val bucketDisplayName = cu.getString(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                        // Read by the alias given in the projection, not by a MediaStore constant.
                        val count = cu.getInt("count")
                        photoLists.add(Model.PhotoList(id, data, bucketId, bucketDisplayName, count))
                    } while (cursor.moveToNext())
                // The cursor is closed before the list is handed to the UI thread.
                cursor.close()
                uiThread {
                    callback.onSuccess(photoLists)
                }
            }
        }

    }

    /**
     * 加载相册里的具体图片
     */
    fun loadPhotosInFolder(crs: ContentResolver, where: String, callback: ModelCallback<MutableList<GridItemData>>) {
        doAsync {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            var selection = "0 == 0 AND ${MediaStore.Images.Media.DATA} NOT LIKE '%newWorldExam%'"
            // For example, where = "bucket_id = 5" yields "<base filter> AND bucket_id = 5", while
            // an empty where keeps only the base filter.
            selection = if (where.isNotEmpty()) "${selection} AND $where" else selection
            val cursor = crs.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC"
            )
            cursor?.let {
                val photoList = mutableListOf<GridItemData>()
                if (cursor.moveToFirst())
                    do {
                        // The column index is looked up again for every row.
                        val path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))
                        photoList.add(GridItemData(path))
                    } while (cursor.moveToNext())
                cursor.close()
                uiThread {
                    callback.onSuccess(photoList)
                }
            }
        }

    }


    /**
     * 相册选择的具体图片
     */
    data class GridItemData(val path: String, var checked: Boolean = false) : Parcelable {

        /**
         * Reads the path and then a byte, matching the order in writeToParcel; any nonzero byte
         * becomes checked = true.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readByte() != 0.toByte()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(path)
            // The Boolean is stored as a byte, 1 for checked and 0 otherwise.
            parcel.writeByte(if (checked) 1 else 0)
        }

        override fun describeContents(): Int = 0

        /**
         * Naming the companion CREATOR exposes the static CREATOR field that Parcelable requires.
         */
        companion object CREATOR : Parcelable.Creator<GridItemData> {
            override fun createFromParcel(parcel: Parcel): GridItemData = GridItemData(parcel)

            override fun newArray(size: Int): Array<GridItemData?> = arrayOfNulls(size)
        }
    }

    /**
     * 相片路径列表
     */
    data class PhotoItemData(val data: ArrayList<GridItemData>, val index: Int) : Parcelable {

        /**
         * Reads the typed list with GridItemData.CREATOR and then the index, mirroring the order
         * in writeToParcel.
         */
        constructor(parcel: Parcel) : this(
            ArrayList<GridItemData>().apply { parcel.readTypedList(this, GridItemData.CREATOR) },
            parcel.readInt()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeTypedList(data)
            parcel.writeInt(index)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<PhotoItemData> {
            override fun createFromParcel(parcel: Parcel): PhotoItemData = PhotoItemData(parcel)

            override fun newArray(size: Int): Array<PhotoItemData?> = arrayOfNulls(size)
        }
    }

}
