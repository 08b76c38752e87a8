/*
 * Generic RecyclerView adapter over a mutable list, with an optional header and footer view around
 * the list rows. Row layouts come from idArray, indexed by the view type that getType returns.
 * Item binding goes to the onBind callback, which receives the list and the index with the header
 * offset removed. Holder caches child lookups in its item view's tag. add and clearAndFill change
 * the list without any notify call, so callers must refresh the view themselves.
 */
package com.talnetor.examinationtreasure.common

import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

open class Adapter<T>(
        val bean: MutableList<T>,
        private val onBind: (holder: Holder, list: MutableList<T>, position: Int) -> Unit,
        private val idArray: Array<Int>,
        private val getType: ((t: T) -> Int) = { 0 }
) : RecyclerView.Adapter<Adapter.Holder>() {
    fun add(data: T) {
        bean.add(data)
    }

    fun add(t: MutableList<T>) {
        bean.addAll(t)
    }

    fun clearAndFill(t: MutableList<T>) {
        bean.clear()
        add(t)
    }

    var footView: View? = null
        set(value) {
            // itemCount includes the footer while it is set, so itemCount - 1 is its position: an
            // old footer leaves from there, and a new one is inserted there.
            if (field != null) notifyItemRemoved(itemCount - 1)
            field = value
            if (value != null) notifyItemInserted(itemCount - 1)
        }
    var headView: View? = null
        set(value) {
            // The header always sits at adapter position 0, so both removal and insertion notify
            // position 0.
            if (field != null) notifyItemRemoved(0)
            field = value
            if (value != null) notifyItemInserted(0)
        }

    // Adds one row each for the header and the footer: 5 items with both views give 7, and with
    // only one give 6.
    override fun getItemCount(): Int {
        if (headView != null && footView != null) {
            return bean.size + 2
        }
        if (headView == null && footView == null) {
            return bean.size
        }
        return bean.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0 && headView != null) {
            return TYPE_HEADER//该位置显示：header
        }
        if (position == itemCount - 1 && footView != null) {
            return TYPE_FOOTER//该位置显示；footer
        }
        // A header shifts list indices by 1, so with a header position 3 reads bean[2]; the
        // default getType returns 0 for every item.
        return getType(bean[if (headView != null) position - 1 else position])
    }

    // Indexes bean directly, with no header offset.
    fun indexAt(index: Int): T {
        return bean[index]
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Header and footer rows are never passed to onBind; they show whatever views were
        // assigned.
        if (getItemViewType(position) != TYPE_HEADER && getItemViewType(position) != TYPE_FOOTER) {
            onBind(holder, bean, if (headView != null) position - 1 else position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = when {
            headView != null && viewType == TYPE_HEADER -> Holder(headView!!)
            footView != null && viewType == TYPE_FOOTER -> Holder(footView!!)
            else -> {
                val inflate: View = LayoutInflater.from(parent.context)
                        .inflate(idArray[viewType], parent, false)
                Holder(inflate)
            }
        }
        return holder
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * 查找控件并使用缓存
         * @param res Int
         * @return T
         */
        fun <T : View> find(res: Int): T {
            // itemView.tag holds a SparseArray that maps view ids to views; it is created on the
            // first lookup, so the tag is reserved for this cache.
            var viewList = itemView.tag as SparseArray<View>?
            if (viewList == null) {
                viewList = SparseArray<View>()
                itemView.tag = viewList
            }
            var view = viewList.get(res)
            // A missing id stores null, so it is looked up again on every call.
            if (view == null) {
                view = itemView.findViewById<View>(res)
                viewList.put(res, view)
            }
            return view as T
        }
    }

    fun remove(position: Int) {
        this.bean.removeAt(position)
        // Without a header or footer, adapter positions equal list indices, so the removed row and
        // the rows shifted after it are notified.
        if (headView == null && footView == null) {
            notifyItemRemoved(position)
            if (position < itemCount) {
                notifyItemRangeChanged(position, itemCount)
            }
        } else {
            // A header adds 1 to turn the list index into the adapter position, and the full
            // refresh then rebinds every row.
            notifyItemRemoved(position + if (headView != null) 1 else 0)
            notifyDataSetChanged()
        }
    }

    fun elementForEach(action: (T) -> Unit) {
        for (element in bean) action(element)
    }

    companion object {
        private const val TYPE_HEADER = 66//头部view的viewType
        private const val TYPE_FOOTER = 77//底部view的viewType
    }
}
