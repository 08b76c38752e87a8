/*
 * Collects the app's shared constants: database table names, file names and paths, string IDs,
 * numeric levels, and server URLs. The `const val` entries are inlined where they are used. The
 * `@JvmField` values are computed when the object is first initialised, and those that read string
 * resources need `MyApplication.sContext` to be set before then.
 */
package com.talnetor.examinationtreasure.tools

import android.os.Environment
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.wangluo.R
import kotlin.jvm.JvmField

/**
 * The non-const fields are filled in by this object's initialiser, so reaching one of them first
 * triggers every resource lookup below.
 */
object Constants {
    //    数据库表名
    const val TABLE_USER = "t_user"
    const val TABLE_RANDOM = "t_random"
    const val TABLE_SUBJECT = "t_subject"
    const val TABLE_SHORT = "t_short"
    const val TABLE_SPECIAL = "t_special"
    const val TABLE_WRONG = "t_wrong"
    const val TABLE_COLLECT = "t_collect"
    const val TABLE_RECORD = "t_record"
    const val TABLE_GRID_RECORD = "t_grid_record"
    const val TABLE_YEAR = "t_year"
    const val TABLE_SECTION = "t_section"
    const val TABLE_LIB = "t_question"
    const val TABLE_ANSWERS = "t_answers"

    const val DATABASE_VERSION_NAME_KEY = "versionName"  //存储数据库版本名称的key
    const val DATABASE_NAME = "examination_treasure.db"
    // 解压路径
    const val PARENT_PATH = "answer_android/"

    // 临时文件存放路径
    @JvmField
    val ZIP_PATH: String = Environment.getExternalStorageDirectory().absolutePath + "/newWorldExam/"
    /**
     * This name is joined with `ZIP_PATH` both by `File(ZIP_PATH, ZIP_NAME)` in the download
     * service and by plain concatenation in `unzip`; the second works because `ZIP_PATH` ends in a
     * slash.
     */
    const val ZIP_NAME = "answer_android.zip"
    const val APK = "et.apk"
    @JvmField
    val APK_URL: String = MyApplication.sContext.getString(R.string.apkDownloadUrl)
    /**
     * These IDs are strings, not numbers, and each holds a different negative value, so none of
     * them equals another.
     */
    const val ID_SEQUENTIAL = "-1"
    const val ID_RANDOM = "-2"
    const val ID_COLLECT = "-3"
    const val ID_SECTION = "-4"
    const val ID_ERROR = "-5"
    const val ID_YEAR = "-6"
//    等级
    const val LEVEL_GRID_PHOTO = 3
    /**
     * The levels cover 1 through 13 with each number used once, but they are declared out of order
     * (3 comes first), so check all of them before adding a new value.
     */
    const val LEVEL_PAGE_ME_REFERENCE = 1
    const val LEVEL_PAGER_PHOTO = 2
    const val LEVEL_NOTIFY_GRID = 4
    const val LEVEL_PHOTOS_INDEX = 5
    const val LEVEL_PHOTO_SELECT_ARRAY = 6
    const val LEVEL_PHOTO_ARRAY_CHANGED = 7
    const val LEVEL_USER_REFERENCE_DATA = 8
    const val LEVEL_OUTPUT_DATABASE = 9
    const val LEVEL_OUTPUT_DATABASE_DONE = 10
    const val LEVEL_FINISH_SEQUENTIAL = 11
    const val LEVEL_RESET_PURCHASE_STATUS = 12
    const val LEVEL_FINISH_AFTERNOON = 13
//    图片数据
    const val DP_JPG_NAME = "dpET.jpg"
    const val WX_APP_ID = ""

    @JvmField
    val BASE_URL: String = MyApplication.sContext.getString(R.string.baseUrl)
    @JvmField
    val LOCAL_URL: String = MyApplication.sContext.getString(R.string.testLocalUrl)
    @JvmField
    val TEST_SERVER_URL: String = MyApplication.sContext.getString(R.string.testServerUrl)
    @JvmField
    val DATABASE_URL: String = MyApplication.sContext.getString(R.string.databaseDownloadUrl)
}
