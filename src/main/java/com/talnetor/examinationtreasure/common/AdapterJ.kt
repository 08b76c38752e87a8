/*
 * Adapter variant for Java callers: it takes one OnBindListener object instead of Kotlin lambdas
 * and forwards both binding and view-type lookup to it.
 */
package com.talnetor.examinationtreasure.common

class AdapterJ<T: Any>(bean: MutableList<T>, listener: OnBindListener<T>, idArray:Array<Int>) : Adapter<T>(bean = bean,
        onBind = { holder, list, position ->
            listener.onBind(holder, list, position)
        },
        idArray = idArray,
        getType = {
                    listener.getTyped(it)
                }) {
    abstract class OnBindListener<T: Any> {
        abstract fun onBind(holder: Holder, list: MutableList<T>, position: Int)

        /**
         * The default type 0 selects idArray[0].
         */
        open fun getTyped(t: T): Int {
            return 0
        }
    }
}
