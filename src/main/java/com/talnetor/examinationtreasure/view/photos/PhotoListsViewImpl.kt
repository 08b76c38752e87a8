/*
 * Hosts a photo picker that switches between a grid fragment and a paged single-photo fragment
 * inside R.id._content. Whenever showFragment displays either fragment, it passes in the shared
 * photoPaths array, the selection limit and the selected count. EventBus callbacks drive the
 * state: LEVEL_PAGER_PHOTO opens the page view at a tapped index, and LEVEL_PHOTO_ARRAY_CHANGED
 * updates selectedCount and the confirm title. Empty back-stack entries let onBackPressed tell the
 * two views apart.
 */
package com.talnetor.examinationtreasure.view.photos

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import com.talnetor.examinationtreasure.base.Activity
import com.talnetor.examinationtreasure.base.Fragment
import com.talnetor.examinationtreasure.common.StatusBarColorTool
import com.talnetor.examinationtreasure.tools.Constants
import com.talnetor.examinationtreasure.tools.EventBus
import com.talnetor.examinationtreasure.view.model.PhotoListsModel
import com.talnetor.examinationtreasure.wangluo.R

class PhotoListsViewImpl
    : Activity() {
    // Maximum number of selectable photos. initArgs replaces it with the "optional" extra, and it
    // sets the size of photoPaths.
    private var pageSize: Int = 9
    private var currentFragment: Fragment? = null
    private lateinit var photoPaths: Array<String?>
    private var selectedCount: Int = 0
    private lateinit var confirmMenuItem: MenuItem

    private val photoGrids: PhotosGridDisplay by lazy { PhotosGridDisplay() }
    private val photoPages: PhotoPagesDisplay by lazy { PhotoPagesDisplay() }

    // Hides whichever fragment was shown last, then shows the target if it is already added or
    // adds it with a tag, so each instance is created once. The photo data is merged into the
    // fragment's existing arguments, so the page view keeps its paths and index.
    private fun showFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        currentFragment?.run(transaction::hide)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        val key = if (fragment is PhotosGridDisplay) "first fragment" else "second fragment"
        if (fragment.isAdded) {
            transaction.show(fragment)
        } else {
            transaction.add(R.id._content, fragment, key)
        }
        currentFragment = fragment
        // photoPaths is only assigned inside intent?.run in initArgs, so this guard avoids reading
        // an uninitialized lateinit.
        if (::photoPaths.isInitialized) {
            val arguments = fragment.arguments ?: Bundle()
            arguments.putStringArray("array", photoPaths)
            arguments.putInt("size", pageSize)
            arguments.putInt("currentSize", selectedCount)
            fragment.arguments = arguments
        }
        transaction.commit()
    }

    override fun getLayoutId(): Int = R.layout.activity_local_photos

    override fun initArgs(bundle: Bundle?): Boolean {
        val eventBus = EventBus.getInstance()
        // event 2: show the tapped photo in the page view
        val trans = eventBus.obtain<PhotoListsModel.PhotoItemData, Unit>(Constants.LEVEL_PAGER_PHOTO, { obj ->
            val args = Bundle()
            args.putParcelableArrayList("paths", obj.data)
            args.putInt("pager_current_index", obj.index)
            photoPages.arguments = args
            showFragment(photoPages)
            photoPages.refreshPage()
            // An empty transaction that only records a back-stack entry. Together with the one
            // pushed in initWidget, the count becomes 2 while the page view is up.
            supportFragmentManager.beginTransaction().addToBackStack("second fragment").commit()
        })
        // event 7: number of selected photos changed
        val selectChanged = eventBus.obtain<Int, Unit>(Constants.LEVEL_PHOTO_ARRAY_CHANGED, { count ->
            val title = if (count != 0) String.format("(%s/%s)确定", count, pageSize) else "确定"
            confirmMenuItem.title = title
            selectedCount = count
        })
        eventBus.register(tag, selectChanged)
        eventBus.register(tag, trans)
        intent?.run {
            pageSize = getIntExtra("optional", 9)
            photoPaths = arrayOfNulls(pageSize)
            val gridArguments = Bundle()
            gridArguments.putStringArray("array", photoPaths)
            gridArguments.putInt("size", pageSize)
            gridArguments.putInt("currentSize", selectedCount)
            photoGrids.arguments = gridArguments
        }
        return super.initArgs(bundle)
    }

    override fun initWidget() {
        setSupportActionBar(findViewById<Toolbar>(R.id._toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        showFragment(photoGrids)
        supportFragmentManager.beginTransaction().addToBackStack("first fragment").commit()
        StatusBarColorTool.setLightMode(this, Color.parseColor("#303030"), false)
    }

    override fun onBackPressed() {
        // Grid shown gives 1 entry and a tapped photo gives 2. Back then pops to 1 and redisplays
        // the grid, while back at 1 entry closes the activity.
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStackImmediate()
            showFragment(photoGrids)
        } else {
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.photo_select, menu)
        confirmMenuItem = menu.findItem(R.id.confirm)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        EventBus.getInstance().unregister(tag)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.confirm -> {
                // With nothing selected no result is set, so the caller gets the default cancelled
                // result. Otherwise the incoming intent is reused as result data, carrying the
                // first selectedCount slots of photoPaths.
                if (selectedCount > 0) {
                    val data = intent.apply {
                        putExtra("paths", Array(selectedCount) { photoPaths[it] })
                    }
                    setResult(RESULT_OK, data)
                }
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private val tag = "PhotoListsViewImpl"

    companion object {
        @JvmStatic
        fun start(activity: Activity, optional: Int, code: Int) {
            val b = Bundle()
            val intent = Intent(activity, PhotoListsViewImpl::class.java)
            b.putInt("optional", optional)
            intent.putExtras(b)
            activity.startActivityForResult(intent, code)
        }
    }
}
