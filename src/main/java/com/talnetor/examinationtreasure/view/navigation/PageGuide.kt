package com.talnetor.examinationtreasure.view.navigation

import com.talnetor.examinationtreasure.base.Fragment
import com.talnetor.examinationtreasure.wangluo.R

class PageGuide: Fragment() {

    /**
     * Guide page layout, supplied through the base Fragment's getLayoutId().
     */
    override fun getLayoutId(): Int = R.layout.navigation_guide

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
